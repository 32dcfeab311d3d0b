/*
 * Stands in for MetricMeasurer without recording anything: getters return fixed empty metrics
 * whatever the path, and removal always reports success.
 */
package com.daldatix.utils.common.instrument.measures

import com.codahale.metrics.{Metric, MetricRegistry}
import com.daldatix.utils.common.instrument.measures.metrics._

/**
  * Mock measurer
  */
object EmptyMeasurer extends MetricMeasurer {
  override def getTimer(path: String): Timer = EmptyTimer

  override def getCounter(path: String): Counter = EmptyCounter

  override def getMeter(path: String): Meter = EmptyMeter

  override def removeMetric(path: String): Boolean = true

  /**
   * Each call makes a new registry whose register returns the metric without storing it.
   */
  override def registry: MetricRegistry = new EmptyMetricRegistry

  override def reporter = throw new UnsupportedOperationException

  override def getHistogram(path: String): Histogram = EmptyHistogram

  class EmptyMetricRegistry extends MetricRegistry {
    override def register[T <: Metric](name: String, metric: T): T = metric
  }

}
