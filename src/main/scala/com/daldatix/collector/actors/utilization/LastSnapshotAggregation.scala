/*
 * Reduces a metrics Snapshot to the final element of its value array, named last.
 */
package com.daldatix.collector.actors.utilization

import com.codahale.metrics.Snapshot

object LastSnapshotAggregation extends SnapshotAggregationFunction {
	override val name: String = "last"

	override def compute(snapshot: Snapshot): Option[Double] = noneOnEmptyOrElse(snapshot, _.getValues.last)
}
