package com.daldatix.collector.helpers.ordering

import com.daldatix.apidata.metrics.Metric
import com.daldatix.utils.common.json.JsValueOrdering

class MetricOrdering extends Ordering[Metric] {
  /**
   * Tag maps with fewer entries sort first.
   */
  private val tagsOrdering = new MapOrdering[String, String]

  override def compare(m1: Metric, m2: Metric): Int = {
    // Compared in order: time, then tags, then value.
    def compareTime = m1.timeStamp compareTo m2.timeStamp
    def compareTags = tagsOrdering.compare(m1.tags, m2.tags)
    // Values other than Double or JsValue fall through and raise a MatchError.
    def compareValue = (m1.value, m2.value) match {
      // mixed types: a Double sorts after a JsValue
      case (_: Double, _: spray.json.JsValue) => 1
      case (_: spray.json.JsValue, _: Double) => -1
      case (d1: Double, d2: Double) => d1.compareTo(d2)
      case (j1: spray.json.JsValue, j2: spray.json.JsValue) => JsValueOrdering.compare(j1, j2)
    }

    // we use find to replace all the == constructs with !=

    Seq(compareTime, compareTags, compareValue).find(_ != 0) getOrElse 0
  }

}
