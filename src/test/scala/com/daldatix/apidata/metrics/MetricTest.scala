/*
 * Checks how metric tags are built and changed: apply turns the name, step and type options into
 * im.* tags, and the with* methods replace or only fill tags.
 */
package com.daldatix.apidata.metrics

import org.junit.Assert._
import org.junit.Test
import spray.json.JsNumber

class MetricTest {

  @Test
  def doubleMetricApplyAddsNameStepAndTypeTagsOverridingGivenOnes(): Unit = {
    // The step option 60 overrides the given im.step of 30, name and dsType add im.name and
    // im.dstype, and the cpu tag stays.
    val metric = DoubleMetric(Map("cpu" -> "0", "im.step" -> "30"), 1.5, 10L, name = Some("cpu.load"), step = Some(60L), dsType = Some("gauge"))

    assertEquals(Map("cpu" -> "0", "im.name" -> "cpu.load", "im.step" -> "60", "im.dstype" -> "gauge"), metric.tags)
    assertEquals("cpu.load", metric.name)
  }

  @Test
  def withTagsReplacesAndWithOptionalTagsOnlyFills(): Unit = {
    val metric = DoubleMetric(Map("im.name" -> "m", "a" -> "1"), 1.0, 10L)

    assertEquals(Map("im.name" -> "m", "a" -> "2"), metric.withTags(Map("a" -> "2")).tags)
    // withOptionalTags adds only missing keys, so a stays 1 while b is added, unlike withTags
    // above, which overwrote a.
    assertEquals(Map("im.name" -> "m", "a" -> "1", "b" -> "3"), metric.withOptionalTags(Map("a" -> "2", "b" -> "3")).tags)
    assertEquals(Some("d1"), metric.withDeviceId("d0").withDeviceId("d1").deviceId)
  }

  @Test
  def complexMetricKeepsItsTagsAcrossTimestampAndNameChanges(): Unit = {
    val metric = ComplexMetric(Map("im.name" -> "old", "x" -> "1"), JsNumber(2), 10L, name = Some("ifaces"))
    val later = metric.withTimestamp(20L)

    assertEquals(Map("im.name" -> "ifaces", "x" -> "1"), later.tags)
    assertEquals(20L, later.timeStamp)
    // Filling x with 9 keeps the existing 1, then withTags sets it to 0.
    assertEquals(Map("im.name" -> "ifaces", "x" -> "0"), later.withOptionalTags(Map("x" -> "9")).withTags(Map("x" -> "0")).tags)
  }
}
