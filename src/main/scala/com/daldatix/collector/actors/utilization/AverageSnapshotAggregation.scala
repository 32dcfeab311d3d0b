/*
 * Reduces a metrics Snapshot to its mean value, exposed under the name average.
 */
package com.daldatix.collector.actors.utilization

import com.codahale.metrics.Snapshot

object AverageSnapshotAggregation extends SnapshotAggregationFunction {
	override val name: String = "average"

	override def compute(snapshot: Snapshot): Option[Double] = noneOnEmptyOrElse(snapshot, _.getMean)
}
