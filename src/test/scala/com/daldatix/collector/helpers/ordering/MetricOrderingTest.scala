package com.daldatix.collector.helpers.ordering

import com.daldatix.apidata.metrics.{ComplexMetric, DoubleMetric, Metric}
import org.junit.Assert._
import org.junit.Test
import spray.json.JsNumber

class MetricOrderingTest {

  @Test
  def ordersByTimeThenTagsThenValue(): Unit = {
    val cpu = Map("im.name" -> "cpu")
    val metrics: Seq[Metric] = Seq(
      DoubleMetric(cpu, 1, 20),
      DoubleMetric(cpu + ("core" -> "1"), 1, 10),
      DoubleMetric(Map("im.name" -> "mem"), 1, 10),
      DoubleMetric(cpu, 5, 10),
      ComplexMetric(cpu, JsNumber(9), 10),
      DoubleMetric(cpu, 2, 10))

    val sorted = metrics.sorted(new MetricOrdering)

    // time 10 first; among them the smaller tag map, then "cpu" < "mem"; equal tags: a JsValue before Doubles
    assertEquals(Seq(metrics(4), metrics(5), metrics(3), metrics(2), metrics(1), metrics(0)), sorted)
  }
}
