/*
 * Checks each named aggregation over a Codahale snapshot against hand-computed values. It also
 * checks that every function gives None on an empty snapshot and that an unknown name throws
 * NoSuchMethodException.
 */
package com.daldatix.collector.actors.utilization

import com.codahale.metrics.UniformSnapshot
import org.junit.Assert._
import org.junit.Test

class SnapshotAggregationFunctionsTest {

  @Test
  def computesEachFunctionAndNoneOnEmpty(): Unit = {
    // A Codahale snapshot keeps its values sorted, so the last value is the largest.
    val snapshot = new UniformSnapshot(Array[Long](4, 1, 10, 2))
    // Sorted values are 1, 2, 4, 10. The median is halfway between 2 and 4, giving 3, and the
    // average is 17 / 4 = 4.25.
    val expected = Map("last" -> 10.0, "median" -> 3.0, "min" -> 1.0, "max" -> 10.0, "average" -> 4.25)

    expected.foreach { case (name, value) =>
      assertEquals(name, Some(value), SnapshotAggregationFunctions.get(name).compute(snapshot))
      assertEquals(name, None, SnapshotAggregationFunctions.get(name).compute(new UniformSnapshot(Array[Long]())))
    }
  }

  @Test(expected = classOf[NoSuchMethodException])
  def unknownNameThrows(): Unit = SnapshotAggregationFunctions.get("sum")
}
