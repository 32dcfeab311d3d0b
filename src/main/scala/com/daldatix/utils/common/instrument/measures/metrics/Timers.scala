/*
 * Measures latency through a wrapped Dropwizard timer; call time() first, then call stop() on the
 * timer it returns, because the receiver itself holds no started context.
 */
package com.daldatix.utils.common.instrument.measures.metrics

import java.util.concurrent.TimeUnit

import com.codahale.metrics.Timer.Context

import scala.concurrent.duration.FiniteDuration

abstract class Timer extends MeasurementMetric {

  def time(): Timer

  def stop(): Option[FiniteDuration]
}

final case class MeasurementTimer(inner: com.codahale.metrics.Timer, ctx: Option[Context] = None) extends Timer {

  override def time(): Timer = MeasurementTimer(inner, Some(inner.time()))

  /**
   * A timer that was never started, such as one straight from toTimer, returns None and records
   * nothing.
   */
  override def stop(): Option[FiniteDuration] = {
    ctx.map(c => {
      val latency = c.stop
      FiniteDuration(latency, TimeUnit.NANOSECONDS)
    })
  }
}

object EmptyTimer extends Timer {

  override def time(): Timer = this

  override def stop(): Option[FiniteDuration] = None
}

object TimerConverter {

  implicit class RunnableTimerConverter(val timer: com.codahale.metrics.Timer) extends AnyVal {
    def toTimer(): MeasurementTimer = MeasurementTimer(timer)
  }

}
