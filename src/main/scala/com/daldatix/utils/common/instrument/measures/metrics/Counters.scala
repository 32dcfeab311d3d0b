package com.daldatix.utils.common.instrument.measures.metrics

abstract class Counter extends MeasurementMetric {
  /**
    * Increment the counter
    *
    * @param n value to add
    */
  def increment(n: Long = 1): Unit

  /**
    * Decrement the counter
    *
    * @param n value to decrement
    */
  def decrement(n: Long = 1): Unit

  /**
    * @return counter's count
    */
  def count(): Long
}

/**
 * Keeps no state of its own; wrappers of the same inner counter share one count.
 */
final case class ActiveCounter(inner: com.codahale.metrics.Counter) extends Counter {
  /**
    * Increment the counter
    *
    * @param n value to add
    */
  override def increment(n: Long): Unit = inner.inc(n)

  /**
    * Decrement the counter
    *
    * @param n value to decrement
    */
  override def decrement(n: Long): Unit = inner.dec(n)

  /**
    * @return counter's count
    */
  override def count(): Long = inner.getCount
}

/**
 * Discards every change, so count() always returns 0 however often increment or decrement is
 * called.
 */
object EmptyCounter extends Counter {
  /**
    * Increment the counter
    *
    * @param n value to add
    */
  override def increment(n: Long): Unit = {}

  /**
    * Decrement the counter
    *
    * @param n value to decrement
    */
  override def decrement(n: Long): Unit = {}

  /**
    * @return counter's count
    */
  override def count(): Long = 0
}

object CounterConverter {

  /**
   * Value class: after importing CounterConverter._, toCounter() wraps a Codahale counter.
   */
  implicit class ActiveCounterConverter(val counter: com.codahale.metrics.Counter) extends AnyVal {
    def toCounter(): ActiveCounter = ActiveCounter(counter)
  }

}
