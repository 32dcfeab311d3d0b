/*
 * Backs MetricMeasurer with one Dropwizard MetricRegistry per instance: each getter fetches or
 * creates the metric with that path in it and converts it to the package's own type through the
 * imported converters.
 */
package com.daldatix.utils.common.instrument.measures

import com.codahale.metrics.MetricRegistry
import com.daldatix.utils.common.instrument.measures.metrics.{Counter, Histogram, Meter, Timer}

/**
  * Real measurer
  */
class ActiveMetricMeasurer extends MetricMeasurer {
  import com.daldatix.utils.common.instrument.measures.metrics.TimerConverter._
  import com.daldatix.utils.common.instrument.measures.metrics.CounterConverter._
  import com.daldatix.utils.common.instrument.measures.metrics.MeterConverter._
  import com.daldatix.utils.common.instrument.measures.metrics.HistogramConverter._

  /**
   * Created once per instance, so all getters and any reporter built over it share the same
   * metrics.
   */
  override val registry: MetricRegistry = new MetricRegistry

  override def getTimer(path: String): Timer = registry.timer(path).toTimer

  override def getCounter(path: String): Counter = registry.counter(path).toCounter

  /**
   * Returns false when no metric has that path.
   */
  override def removeMetric(path: String): Boolean = registry.remove(path)

  override def getMeter(path: String): Meter = registry.meter(path).toMeter

  override def getHistogram(path: String): Histogram = registry.histogram(path).toHistogram
}
