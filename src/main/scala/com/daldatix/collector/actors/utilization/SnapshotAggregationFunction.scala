package com.daldatix.collector.actors.utilization

import com.codahale.metrics.Snapshot

/**
 * Reduce function interface to allow metric aggregations
 */
trait SnapshotAggregationFunction {

  /**
   * Returns the name of the aggregate function, e.g. "max".
   */
  def name: String

  /**
   * Given a <code>Snapshot</code> of values, returns an aggregate
   * of those values per the given aggregate function.
   *
   * @param snapshot snapshot of sampled (numerical) values
   * @return None in case no values exist inside the snapshot and the aggregate function
   *         is not defined on empty input. Otherwise returns valid aggregate value.
   */
  def compute(snapshot: Snapshot): Option[Double]

  /**
   * Checked before f runs, so an empty snapshot gives None instead of whatever f would return with
   * no values.
   */
  protected def noneOnEmptyOrElse(snapshot: Snapshot, f: Snapshot => Double): Option[Double] =
    if (snapshot.getValues.isEmpty) None
    else Some(f(snapshot))
}

/**
 * Calculates the maximum value in the given <code>Snapshot</code>.
 */
object MaximumSnapshotAggregation extends SnapshotAggregationFunction {
  /**
   * This string is also the lookup key in SnapshotAggregationFunctions.get, so renaming it changes
   * which input strings resolve here.
   */
  override val name = "max"

  override def compute(snapshot: Snapshot): Option[Double] = noneOnEmptyOrElse(snapshot, _.getMax)
}
