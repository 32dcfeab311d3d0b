package com.daldatix.commands.parsing.awk

import com.daldatix.commands.parsing.{MonitoringParser, MonitoringParserResult}
import org.slf4j.LoggerFactory

import scala.util.Try

/**
  * Parsers all the output from the collectors and create all the metrics.
  */
class AwkMonitoringParser(runner: CollectorAwkRunner) extends MonitoringParser[String] {
  val logger = LoggerFactory.getLogger(getClass)

  /**
    * Parsers all the output from the collector and create all the metrics.
    */
  override def parse(data: String,
                     time: Long,
                     dynamicVariables: Map[String, String]): Try[MonitoringParserResult] = {
    // Every input variable is wrapped as a DynamicVariableKey so the AWK script can resolve it by
    // name.
    val awkVariables: Map[DaldatixAwkVariableKey, AnyRef] =
      dynamicVariables.map { case (k, v) => new DynamicVariableKey(k) -> v }
    // A runner failure passes through unchanged. Only metrics and dynamic variables are kept. Tags
    // and printed output are dropped.
    runner.run(data, awkVariables, time).map { awkResult =>
      new MonitoringParserResult(awkResult.metrics, awkResult.dynamicVariables)
    }
  }

  override def parsedVariablesKeys: Set[String] = {
    runner.parsedVariablesKeys
  }
}
