/*
 * Supplies parsers that ignore the command name, the dsl text and the preceding dynamic variables.
 * Each compile method wraps a new anonymous parser in Success, so compiling here never fails. The
 * monitoring and interrogation parsers always return empty results, and the backup parser hands
 * its input back unchanged. The TypeTag context bound is what lets inputType report the input type
 * at run time.
 */
package com.daldatix.commands.dsl.parsing

import com.daldatix.apidata.metrics.Metric
import com.daldatix.commands.parsing._

import scala.reflect.runtime.universe._
import scala.util.{Success, Try}

/** Factory which creates empty parsers which produce no tags or metrics. */
class EmptyParserDslCompiler[A : TypeTag] extends CollectorParserDslCompiler[A] {
  override def compileMonitoringParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[MonitoringParser[A]] = {
    val parser = new MonitoringParser[A] {
      override def parse(data: A, time: Long, dynamicVariables: Map[String, String]): Try[MonitoringParserResult] = {
        // Both collections are empty whatever data, time or dynamic variables are passed, so a
        // monitoring run yields no metrics.
        Success(new MonitoringParserResult(Set.empty[Metric], Map.empty[String, Set[String]]))
      }

      // No keys are reported because parse never produces any variables.
      override def parsedVariablesKeys: Set[String] = Set.empty[String]
    }

    Success(parser)
  }

  override def compileInterrogationParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[InterrogationParser[A]] = {
    val parser = new InterrogationParser[A] {
      override def parse(data: A, time: Long, dynamicVariables: Map[String, String]): Try[InterrogationParserResult] = {
        Success(new InterrogationParserResult(Map.empty[String, String], Map.empty[String, Set[String]]))
      }

      override def parsedVariablesKeys: Set[String] = Set.empty[String]
    }

    Success(parser)
  }

  override def compileBackupParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[BackupParser[A]] = {
    val parser = new BackupParser[A] {
      override def parse(data: A, time: Long, dynamicVariables: Map[String, String]): Try[BackupParserResult[A]] = {
        // The input is passed through as is, so a string "abc" comes back as "abc".
        Success(new BackupParserResult(data))
      }

      override def parsedVariablesKeys: Set[String] = Set.empty[String]
    }

    Success(parser)
  }

  /**
   * Resolved from the TypeTag captured by the context bound when the compiler was constructed.
   */
  override def inputType: TypeTag[A] = typeTag[A]
}

object EmptyParserDslCompiler {val PARSER_NAME = "NONE" }
