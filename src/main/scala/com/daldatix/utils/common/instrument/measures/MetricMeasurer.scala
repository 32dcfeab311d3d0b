/*
 * Defines how metrics are looked up by path, and the companion's MetricReporter starts JMX, CSV or
 * SLF4J publishing of the measurer's registry.
 */
package com.daldatix.utils.common.instrument.measures

import java.io.File
import java.util.concurrent.TimeUnit

import com.codahale.metrics.jmx.JmxReporter
import com.codahale.metrics.{CsvReporter, MetricRegistry, Slf4jReporter}
import com.daldatix.utils.common.instrument.measures.MetricMeasurer.MetricReporter
import com.daldatix.utils.common.instrument.measures.metrics.{Counter, Histogram, Meter, Timer}
import org.slf4j.{Logger, LoggerFactory}

import scala.concurrent.duration.FiniteDuration

trait MetricMeasurer {
  def getTimer(path: String): Timer

  def getCounter(path: String): Counter

  def removeMetric(path: String): Boolean

  def getMeter(path: String): Meter

  def getHistogram(path: String): Histogram

  def registry: MetricRegistry

  /**
   * Each call builds a new reporter over whatever registry currently returns.
   */
  def reporter = new MetricReporter(registry)
}

object MetricMeasurer {

  class MetricReporter(registry: MetricRegistry) {
    /**
     * The built reporter is not kept, so nothing here can stop it.
     */
    def reportJmx(): Unit = JmxReporter.forRegistry(registry).build.start

    /**
     * CSV rates are per minute; the interval is passed in whole milliseconds, so finer parts of
     * the duration are dropped.
     */
    def reportCsv(directory: File, interval: FiniteDuration): Unit = CsvReporter.forRegistry(registry)
      .convertRatesTo(TimeUnit.MINUTES)
      .build(directory)
      .start(interval.toMillis, TimeUnit.MILLISECONDS)

    def reportSlf4j(loggerName: String, interval: FiniteDuration): Unit =
      // The name is resolved through SLF4J.
      reportSlf4j(LoggerFactory.getLogger(loggerName), interval)

    def reportSlf4j(logger: Logger, interval: FiniteDuration): Unit = Slf4jReporter.forRegistry(registry)
      .outputTo(logger)
      .build.start(interval.toMillis, TimeUnit.MILLISECONDS)
  }

}
