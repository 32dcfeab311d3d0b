package com.daldatix.apidata.metrics

import spray.json._

/**
 * Represents a metric.
 */
trait Metric {
  type MetricType
  def tags:Map[String,String]
  def value:MetricType
  def timeStamp:Long
  def name:String = tags(Metric.MetricNameTag)

  def withTags(additionalTags:Map[String,String]):Metric

  def withOptionalTags(optionalTags: Map[String, String]): Metric

  def withTimestamp(timestamp: Long): Metric

  def deviceId : Option[String] = this.tags.get(GlobalTags.DeviceId)

  /**
   * Goes through withTags, so an existing device id is replaced.
   */
  def withDeviceId(id: String): Metric = withTags(Map(GlobalTags.DeviceId -> id))
}

object Metric{
  val MetricNameTag = "im.name"
  val TsDataTypeTag = "im.dstype"
  val TsStepTag = "im.step"

  val ResourceMetricTag = "resource-metric"
}

/**
 * Represents a metric with a double value.
 */
case class DoubleMetric private (override val tags:TagsMap, override val value:Double, override val timeStamp:Long)
  extends Metric {
  override type MetricType = Double
  /**
   * Right-hand entries win in ++, so these tags replace existing values for the same keys.
   */
  override def withTags(additionalTags: Map[String, String]): DoubleMetric = {
    DoubleMetric(tags ++ additionalTags, value, timeStamp)
  }
  override def withOptionalTags(optionalTags: Map[String, String]): DoubleMetric = {
    // Existing tags are on the right, so optional tags only fill keys not already set.
    DoubleMetric(optionalTags ++ tags, value, timeStamp)
  }
  /**
   * Takes a plain Map, so callers need not build a TagsMap; the companion apply wraps it.
   */
  def copy(tags: Map[String, String] = tags, value: Double = value, timeStamp: Long = timeStamp): DoubleMetric =
    DoubleMetric(tags, value, timeStamp)
  override def withTimestamp(timestamp: Long): DoubleMetric = DoubleMetric(tags, value, timestamp)
}

object DoubleMetric {
  /** Builds a metric, adding the optional name, step and data type tags */
  def apply(tags: Map[String, String], value: Double, timeStamp: Long, name: Option[String] = None, step: Option[Long] = None, dsType: Option[String] = None): DoubleMetric = {
    val nameTag = name.map(Metric.MetricNameTag -> _)
    val stepTag = step.map(Metric.TsStepTag -> _.toString)
    val dsTypeTag = dsType.map(Metric.TsDataTypeTag -> _)

    // Name, step and type tags are appended last and override the same keys in tags, e.g. step
    // Some(60) always yields "im.step" -> "60".
    DoubleMetric(tags = new TagsMap(tags ++ nameTag ++ stepTag ++ dsTypeTag), value, timeStamp)
  }
}

case class ComplexMetric(override val tags:TagsMap, override val value:JsValue, override val timeStamp:Long)
  extends Metric {
  override type MetricType = JsValue
  override def withTags(additionalTags: Map[String, String]): ComplexMetric = {
    ComplexMetric(tags ++ additionalTags, value, timeStamp)
  }
  override def withOptionalTags(optionalTags: Map[String, String]): ComplexMetric = {
    ComplexMetric(optionalTags ++ tags, value, timeStamp)
  }
  def copy(tags: Map[String, String] = tags, value: JsValue = value, timeStamp: Long = timeStamp): ComplexMetric =
    ComplexMetric(tags, value, timeStamp)
  /**
   * Calls the constructor directly, reusing the existing TagsMap.
   */
  override def withTimestamp(timestamp: Long): ComplexMetric = new ComplexMetric(tags, value, timestamp)
}

object ComplexMetric {
  def apply(tags: Map[String, String], value: JsValue, timeStamp: Long, name: Option[String] = None): ComplexMetric = {
    val nameTag = name.map(Metric.MetricNameTag -> _)
    new ComplexMetric(new TagsMap(tags ++ nameTag), value, timeStamp)
  }
}

/**
 * Represents a message with a set of metrics. Additional global tags can sometimes be applied
 * to all metrics within the message.
 *
 * Properties:
 * - metrics: The metrics to include in this message.
 * - tags: The tags to apply to for all metrics in metrics.
 */
case class MetricMessage(metrics:Seq[Metric], tags:Map[String, String] = Map())
