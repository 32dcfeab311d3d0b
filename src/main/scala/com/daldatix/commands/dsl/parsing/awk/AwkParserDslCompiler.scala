package com.daldatix.commands.dsl.parsing.awk

import com.daldatix.commands.dsl.parsing.CollectorParserDslCompiler
import com.daldatix.commands.parsing._
import com.daldatix.commands.parsing.awk.{AwkInterrogationParser, AwkMonitoringParser, CollectorAwkCompiler, DynamicVariableKey}

import scala.reflect.runtime.universe._
import scala.util.{Success, Try}

/** Factory which creates awk based parsers. */
class AwkParserDslCompiler(awkCompiler: CollectorAwkCompiler) extends CollectorParserDslCompiler[String] {
  /**
   * A script that fails to compile comes back as a Failure from compileAwk rather than being
   * thrown, and each call compiles the script again.
   */
  override def compileMonitoringParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[MonitoringParser[String]] = {
    compileAwk(commandName, dsl, precedingDynamicVariables).map(new AwkMonitoringParser(_))
  }

  override def compileInterrogationParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[InterrogationParser[String]] = {
    compileAwk(commandName, dsl, precedingDynamicVariables).map(new AwkInterrogationParser(_))
  }

  /**
   * The dsl is never compiled for backups, so a broken script still yields a working backup parser
   * that returns the raw command output.
   */
  override def compileBackupParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[BackupParser[String]] = {
    val parser = new BackupParser[String] {
      override def parse(data: String, time: Long, dynamicVariables: Map[String, String]): Try[BackupParserResult[String]] = {
        Success(new BackupParserResult(data))
      }

      override def parsedVariablesKeys: Set[String] = Set.empty[String]
    }

    Success(parser)
  }

  override def inputType: TypeTag[String] = typeTag[String]

  /**
   * Attempts to compile AWK code into an object capable of parsing input based on that code.
   * @param commandName the name of the command which will be parsed by the AWK script.
   * @param dsl the AWK script.
   * @param precedingDynamicVariables the dynamic variables (if any) which were defined on this parser.
   * @return the awk runner object or a failure.
   */
  private def compileAwk(commandName: String, dsl: String, precedingDynamicVariables: Set[String]) = {
    // Plain key strings are wrapped as DynamicVariableKey so the awk compiler can tell which
    // variables earlier parsers already set.
    awkCompiler.compile(commandName, dsl, precedingDynamicVariables.map(DynamicVariableKey))
  }
}

object AwkParserDslCompiler {val PARSER_NAME = "AWK" }
