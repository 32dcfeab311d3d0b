/*
 * Tests the conversions of TimeSpan to Scala durations and the TimeInterval operations on ints,
 * longs and sums.
 */
package com.daldatix.apidata.time

import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class TimeSpanTest {

  @Test
  def infiniteSpanIsRefusedAsFiniteDurationButIsAnInfiniteDuration(): Unit = {
    // A span of Long.MaxValue converts to Duration.Inf, but the implicit conversion to
    // FiniteDuration throws.
    val span = new TimeSpan(Long.MaxValue)

    val duration = timespanToDuration(span)
    assertEquals(Duration.Inf, duration)
    try {
      val finite: FiniteDuration = span
      fail(s"converted to $finite")
    } catch {
      case _: IllegalArgumentException =>
    }
  }

  @Test
  def timeIntervalReadsIntsAsSeconds(): Unit = {
    assertEquals(2000L, TimeInterval.toLong(TimeInterval.fromInt(2)))
    // Two 1500 ms spans sum to 3000 ms, read back as the int 3 seconds.
    assertEquals(3, TimeInterval.toInt(TimeInterval.plus(TimeSpan.fromMilliseconds(1500), TimeSpan.fromMilliseconds(1500))))
  }
}
