package com.daldatix.utils.common.instrument.measures

import com.codahale.metrics.{Metric, MetricRegistry}
import scala.collection.JavaConverters._

object MetricStatisticsGenerator {
  /**
    * Generates statistics map for all metrics in registry
    *
    * @param metricRegistry Registry containing collected metrics
    * @return Map with all collected statistics
    */
  def generateRegistryStatistics(metricRegistry: MetricRegistry): Map[String, Map[String, Metric]] = {
    // Each inner map is an immutable copy, so metrics registered later are absent, but the Metric
    // objects are live and keep changing.
    Map(
      "gauges" -> metricRegistry.getGauges().asScala.toMap,
      "counters" -> metricRegistry.getCounters().asScala.toMap,
      "histograms" -> metricRegistry.getHistograms().asScala.toMap,
      "meters" -> metricRegistry.getMeters().asScala.toMap,
      "timers" -> metricRegistry.getTimers().asScala.toMap)
  }
}
