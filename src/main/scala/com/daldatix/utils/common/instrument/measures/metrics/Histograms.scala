/*
 * Lets callers record long values into a Dropwizard histogram or into one that records nothing,
 * through one abstract Histogram type. RunnableHistogram passes updates, count and snapshot
 * straight to the wrapped histogram, while EmptyHistogram ignores updates and reports zeros. An
 * implicit converter wraps a library histogram with toHistogram().
 */
package com.daldatix.utils.common.instrument.measures.metrics

import java.io.OutputStream

import com.codahale.metrics.Snapshot

abstract class Histogram extends MeasurementMetric {
  def update(n: Long): Unit

  def count(): Long

  def getSnapshot(): Snapshot
}

final case class RunnableHistogram(inner: com.codahale.metrics.Histogram) extends Histogram {
  override def update(n: Long): Unit = inner.update(n)

  override def count(): Long = inner.getCount

  override def getSnapshot(): Snapshot = inner.getSnapshot
}

object EmptyHistogram extends Histogram {
  /**
   * Every statistic is 0, getValues returns an empty array and dump writes nothing to the stream.
   */
  object EmptySnapshot extends Snapshot {
    override def getValue(quantile: Double): Double = 0

    override def getValues(): scala.Array[Long] = scala.Array[Long]()

    override def size(): Int = 0

    override def getMax(): Long = 0

    override def getMean(): Double = 0

    override def getMin(): Long = 0

    override def getStdDev(): Double = 0

    override def dump(output: OutputStream): Unit = {}
  }

  override def update(n: Long): Unit = {}

  override def count(): Long = 0

  override def getSnapshot(): Snapshot = EmptySnapshot
}

object HistogramConverter {

  /**
   * As a value class, this adds toHistogram to a library histogram, usually without allocating the
   * wrapper object.
   */
  implicit class RunnableHistogramConverter(val histogram: com.codahale.metrics.Histogram) extends AnyVal {
    def toHistogram(): RunnableHistogram = RunnableHistogram(histogram)
  }
}
