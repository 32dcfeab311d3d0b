/*
 * Bundles tags with dynamic variables, each name mapping to a set of values.
 */
package com.daldatix.commands.parsing

case class InterrogationParserResult(
	tags: Map[String, String],
	dynamicVariables: Map[String, Set[String]]) extends CollectorParserResult
