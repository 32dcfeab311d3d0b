/*
 * Gathers tag key strings in one place, mostly re-exporting constants defined on Metric.
 */
package com.daldatix.apidata.metrics

/**
  * Object containing some known tags
  */
object GlobalTags {
	val DeviceId = "device-id"
	val MetricNameTag = Metric.MetricNameTag
	val TsDataTypeTag = Metric.TsDataTypeTag
	val TsStepTag = Metric.TsStepTag
	val ResourceMetricTag = Metric.ResourceMetricTag

	/**
	 * Immutable Set, so membership checks ignore order.
	 */
	val requiredTagsToInterrogationSuccess = Set("vendor", "os.name")
}
