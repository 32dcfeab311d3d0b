/*
 * Bundles a metric set with dynamic variables as a collector parser result.
 */
package com.daldatix.commands.parsing

import com.daldatix.apidata.metrics.Metric

case class MonitoringParserResult(
	metrics: Set[Metric],
	dynamicVariables: Map[String, Set[String]]) extends CollectorParserResult
