/*
 * Reduces a metrics Snapshot to its median value, exposed under the name median.
 */
package com.daldatix.collector.actors.utilization

import com.codahale.metrics.Snapshot

object MedianSnapshotAggregation extends SnapshotAggregationFunction {
	override val name: String = "median"

	override def compute(snapshot: Snapshot): Option[Double] = noneOnEmptyOrElse(snapshot, _.getMedian)
}
