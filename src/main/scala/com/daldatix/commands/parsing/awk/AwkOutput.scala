/*
 * Keeps raw output text together with its metrics, tags and dynamic variables.
 */
package com.daldatix.commands.parsing.awk

import com.daldatix.apidata.metrics.Metric

case class AwkOutput(
	raw: String,
	metrics: Set[Metric],
	tags: Map[String, String],
	dynamicVariables: Map[String, Set[String]])
