/*
 * Maps an aggregation name to its function object by matching each object's own name, so a name
 * string resolves to a singleton aggregator.
 */
package com.daldatix.collector.actors.utilization

/**
 * Factory of aggregate functions.
 */
object SnapshotAggregationFunctions {
  /**
   * Returns the requested aggregate function, if exists, otherwise throws
   */
  def get(func: String): SnapshotAggregationFunction = func match {
    // Qualified names are stable identifiers, so each case tests equality with that object's name,
    // case-sensitively.
    case LastSnapshotAggregation.name    => LastSnapshotAggregation
    case MedianSnapshotAggregation.name  => MedianSnapshotAggregation
    case MinimumSnapshotAggregation.name => MinimumSnapshotAggregation
    case MaximumSnapshotAggregation.name => MaximumSnapshotAggregation
    case AverageSnapshotAggregation.name => AverageSnapshotAggregation
    // Any unmatched name throws instead of falling back to a default.
    case _                               => throw new NoSuchMethodException(s"'$func' aggregation function does not exist")
  }
}
