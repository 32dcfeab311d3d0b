/*
 * Counts events through a wrapped Dropwizard meter, with a no-op variant that reports zero and an
 * implicit toMeter conversion.
 */
package com.daldatix.utils.common.instrument.measures.metrics

abstract class Meter extends MeasurementMetric {

  /**
   * Overrides inherit the default of one, so mark() records a single event.
   */
  def mark(n: Long = 1): Unit

  def count(): Long
}

final case class RunnableMeter(val inner: com.codahale.metrics.Meter) extends Meter {

  override def mark(n: Long): Unit = inner.mark(n)

  override def count(): Long = inner.getCount
}

object EmptyMeter extends Meter {

  override def mark(n: Long): Unit = {}

  override def count(): Long = 0l
}

object MeterConverter {

  implicit class RunnableMeterConverter(val meter: com.codahale.metrics.Meter) extends AnyVal {

    def toMeter(): RunnableMeter = RunnableMeter(meter)
  }

}
