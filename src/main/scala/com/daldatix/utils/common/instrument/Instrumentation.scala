package com.daldatix.utils.common.instrument

import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.instrument.measures.metrics.{Counter, Meter, Timer}

import scala.concurrent.{ExecutionContext, Future}

/**
  * Enables measurement using descendants of [[com.daldatix.utils.common.instrument.Instrumentation]]
  * Creates metrics with name prefix derived from the implementing class name
  */
trait Instrumentation {
  /**
   * Every find and measure call resolves through this measurer, so it must be available before the
   * first metric is requested.
   */
  implicit def metricMeasurer: MetricMeasurer

  /**
   * Defaults to the runtime class name, so each concrete subclass gets its own metric prefix
   * unless it overrides this.
   */
  protected def identifier: String = this.getClass.getName

  /**
    * @param name name of timer
    * @param f    method to be executed
    * @return A
    */
  protected def measure[A](name: String)(f: => A): A = measure(f)(Some(name))

  /**
    * Creates timer if timer named 'identifier - name' is not exists, otherwise finds. Executes f method with measurement on timer
    *
    * @param f    method to be executed
    * @param name name of timer
    */
  protected def measure[A](f: => A)(name: Option[String] = None): A = {
    // The timer starts before f is evaluated; if f throws, stop is skipped and the call is not
    // recorded.
    val t = findTimer(name).time()
    val res = f
    t.stop()
    res
  }

  /**
    * @param name name of timer
    * @param f    method to be executed
    * @param ec   concurrent execution context
    * @return future with type of A
    */
  protected def measureFuture[A](name: String)(f: => Future[A])(implicit ec: ExecutionContext): Future[A] =
    measureFuture(f)(Some(name))

  /**
    * Finds or creates timer named 'identifier - name' and executes f method with measurement on timer
    *
    * @param name name of timer
    * @param f    method to be executed
    */
  protected def measureFuture[A](f: => Future[A])(name: Option[String] = None)(implicit ec: ExecutionContext): Future[A] = {
    // Starting here includes the time spent building the Future, not only the time until it
    // completes.
    val t = findTimer(name).time()
    // Stops on ec after success or failure alike; andThen keeps the original result or exception.
    f andThen { case _ => t.stop() }
  }

  /**
    * Finds meter named 'identifier - name'
    *
    * @param name name of meter
    * @return meter
    */
  protected def findMeter(name: String): Meter = findMeter(Some(name))

  /**
    * Finds meter named 'identifier - name'
    *
    * @param name name of meter
    * @return meter
    */
  protected def findMeter(name: Option[String] = None): Meter = withMetricName(metricMeasurer.getMeter)(name)

  /**
    * Finds counter named 'identifier - name'
    *
    * @param name name of counter
    * @return counter
    */
  protected def findCounter(name: String): Counter = findCounter(Some(name))

  /**
    * Finds counter named 'identifier - name'
    *
    * @param name name of counter
    * @return counter
    */
  protected def findCounter(name: Option[String] = None): Counter = withMetricName(metricMeasurer.getCounter)(name)

  /**
    * Finds timer named 'identifier - name'
    *
    * @param name name of meter
    * @return timer
    */
  protected def findTimer(name: String): Timer = findTimer(Some(name))

  /**
    * Finds timer named 'identifier - name'
    *
    * @param name name of meter
    * @return timer
    */
  protected def findTimer(name: Option[String] = None): Timer = withMetricName(metricMeasurer.getTimer)(name)

  /**
    * Finds counter named 'identifier - name' and decrement if count is high than 1 else counter will be removed
    *
    * @param name name of counter
    */
  protected def decrementOrRemoveCounter(name: String): Unit = decrementOrRemoveCounter(Some(name))

  /**
    * Finds counter named 'identifier - name' and decrement if count is high than 1 else counter will be removed
    *
    * @param name name of counter
    */
  protected def decrementOrRemoveCounter(name: Option[String] = None): Unit = {
    val c = withMetricName(metricMeasurer.getCounter)(name)
    // At 1 or below the counter is removed rather than left at zero, and a later lookup of the
    // same name starts a new counter.
    if (c.count <= 1)
      withMetricName(metricMeasurer.removeMetric)(name)
    else
      c.decrement()
  }

  private def withMetricName[A](f: String => A)(name: Option[String]) = {
    // For identifier "com.a.Foo", Some("load") gives "com.a.Foo-load" and None gives "com.a.Foo".
    val n = name.fold("")("-" + _)
    f(identifier + n)
  }
}
