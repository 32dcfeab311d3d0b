/*
 * Reduces a metrics Snapshot to its smallest value, exposed under the name min.
 */
package com.daldatix.collector.actors.utilization

import com.codahale.metrics.Snapshot

object MinimumSnapshotAggregation extends SnapshotAggregationFunction {
	override val name: String = "min"

	override def compute(snapshot: Snapshot): Option[Double] = noneOnEmptyOrElse(snapshot, _.getMin)
}
