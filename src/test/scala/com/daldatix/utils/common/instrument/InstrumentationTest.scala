/*
 * Checks that a class mixing in Instrumentation records into its measurer's registry. A small
 * Poller times a plain call and a Future, and raises and lowers a counter. The test then reads
 * each metric under the name formed from the identifier, a dash and the metric name.
 */
package com.daldatix.utils.common.instrument

import com.daldatix.utils.common.instrument.measures.{ActiveMetricMeasurer, MetricMeasurer}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class InstrumentationTest {

  private class Poller(implicit val metricMeasurer: MetricMeasurer) extends Instrumentation {
    override protected def identifier: String = "poller"

    def poll(): Int = measure("poll")(42)

    def pollLater(): Future[Int] = measureFuture("later")(Future(7))

    def connect(): Unit = findCounter("connections").increment()

    def disconnect(): Unit = decrementOrRemoveCounter("connections")
  }

  @Test
  def measuresIntoTheRegistry(): Unit = {
    val measurer = new ActiveMetricMeasurer
    val poller = new Poller()(measurer)

    assertEquals(42, poller.poll())
    assertEquals(7, Await.result(poller.pollLater(), 5.seconds))
    // Each measured call adds one to its timer, whether its value was plain or came through a
    // Future.
    assertEquals(1, measurer.registry.timer("poller-poll").getCount)
    assertEquals(1, measurer.registry.timer("poller-later").getCount)

    poller.connect()
    poller.connect()
    poller.disconnect()
    // Two connects and one disconnect leave 1; the next decrement removes the counter instead of
    // keeping it at 0.
    assertEquals(1, measurer.registry.counter("poller-connections").getCount)
    poller.disconnect()
    assertFalse(measurer.registry.getCounters.containsKey("poller-connections"))
  }
}
