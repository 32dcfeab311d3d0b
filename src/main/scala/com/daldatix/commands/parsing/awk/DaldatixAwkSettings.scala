/*
 * Extends the jawk AWK engine settings with extra variables keyed by DaldatixAwkVariableKey and a
 * mutable holder that gathers metrics, tags and sets of dynamic variable values.
 */
package com.daldatix.commands.parsing.awk

import com.daldatix.apidata.metrics.Metric
import org.jawk.util.AwkSettings

import scala.collection.mutable

/**
 * The time is passed unchanged to the AwkSettings constructor, and each instance built without an
 * output argument gets a new, empty output holder.
 */
case class DaldatixAwkSettings(time: Long, variables: Map[DaldatixAwkVariableKey, AnyRef] = Map(), daldatixOutput: DaldatixAwkOutput = DaldatixAwkOutput()) extends AwkSettings(time)

/**
 * The collections are mutable, so a copy() of the settings shares this same holder and its
 * contents.
 */
case class DaldatixAwkOutput(
  metrics: mutable.Buffer[Metric] = mutable.Buffer(),
  tags: mutable.Map[String, String] = mutable.Map(),
  dynamicVariables: mutable.Map[String, mutable.Set[String]] = mutable.Map())
