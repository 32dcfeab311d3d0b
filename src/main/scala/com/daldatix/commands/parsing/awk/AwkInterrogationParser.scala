package com.daldatix.commands.parsing.awk

import com.daldatix.commands.parsing.{InterrogationParser, InterrogationParserResult}

import scala.util.Try

/**
  * Parses the output from the collectors and creates the tags.
  */
class AwkInterrogationParser(runner: CollectorAwkRunner) extends InterrogationParser[String] {

  /**
    * Parses the output from the collector and creates the tags and dynamic variables.
    */
  override def parse(data: String,
                     time: Long,
                     dynamicVariables: Map[String, String]): Try[InterrogationParserResult] = {
    // Every input variable is wrapped as a DynamicVariableKey so the AWK script can resolve it by
    // name.
    val awkVariables: Map[DaldatixAwkVariableKey, AnyRef] =
      dynamicVariables.map { case (k, v) => new DynamicVariableKey(k) -> v }
    // A runner failure passes through unchanged. Only tags and dynamic variables are kept. Metrics
    // and printed output are dropped.
    runner.run(data, awkVariables, time).map { awkResult =>
      new InterrogationParserResult(awkResult.tags, awkResult.dynamicVariables)
    }
  }

  override def parsedVariablesKeys: Set[String] = {
    runner.parsedVariablesKeys
  }
}
