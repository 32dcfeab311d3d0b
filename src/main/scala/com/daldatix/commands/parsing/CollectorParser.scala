package com.daldatix.commands.parsing

import scala.util.Try

/**
  * Common trait to all parsers.
  */
sealed trait CollectorParser[A] {

  /**
   * Errors are returned as a Failure rather than thrown. dynamicVariables holds the input variable
   * values, keyed by name.
   */
  def parse(data: A, time: Long, dynamicVariables: Map[String, String]): Try[CollectorParserResult]

  /**
    * Set of all the dynamic variables parsed by this parser.
    *
    * @return Set of all the dynamic variables parsed by this parser.
    */
  def parsedVariablesKeys: Set[String]
}

/**
 * Each subtrait narrows the result type of parse, so callers holding one get its specific result
 * without a cast. Because the base trait is sealed, only these three can extend it.
 */
trait InterrogationParser[A] extends CollectorParser[A] {
  override def parse(data: A, time: Long, dynamicVariables: Map[String, String]): Try[InterrogationParserResult]
}

trait BackupParser[A] extends CollectorParser[A] {
  override def parse(data: A, time: Long, dynamicVariables: Map[String, String]): Try[BackupParserResult[A]]
}

trait MonitoringParser[A] extends CollectorParser[A] {
  override def parse(data: A, time: Long, dynamicVariables: Map[String, String]): Try[MonitoringParserResult]
}

/**
  * Common trait to all parser results.
  */
trait CollectorParserResult {

  /**
    * Dynamic variables to override for the command.
    *
    * @return Dynamic variables to override for the command.
    */
  def dynamicVariables: Map[String, Set[String]]
}
