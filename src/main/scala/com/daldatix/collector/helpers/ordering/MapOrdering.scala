/*
 * Orders maps first by key count, then by their sorted entries compared pairwise, key before
 * value.
 */
package com.daldatix.collector.helpers.ordering

class MapOrdering[A <% Ordered[A], B <% Ordered[B]] extends Ordering[Map[A, B]] {
  override def compare(map1: Map[A, B], map2: Map[A, B]): Int = {
    map1.keySet.size compareTo map2.keySet.size match {
      // only in case sizes are equal we do a deeper comparison
      case 0 =>
        // Example: Map(a->1,b->2) vs Map(a->1,b->3) gives 0,0,0,-1, so -1; the lazy view stops at
        // the first difference.
        val comparisons = map1.toSeq.sorted
          .zip(map2.toSeq.sorted)
          .view
          .flatMap { case ((k1, v1), (k2, v2)) =>
          Seq(k1.compareTo(k2), v1.compareTo(v2))
        }

        comparisons.find(_ != 0).getOrElse(0)
      case c => c
    }
  }
}
