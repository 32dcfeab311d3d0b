package com.daldatix.commands.dsl.parsing

import com.daldatix.commands.parsing.{BackupParser, InterrogationParser, MonitoringParser}

import scala.reflect.runtime.universe.TypeTag
import scala.util.Try

/** A compiler which is used to turn parser dsl code into an actual parser object. */
trait CollectorParserDslCompiler[A] {
  /**
   * Compiles a parser based on the supplied dsl code.
   * @param commandName the name of the command which the parser will parse.
   * @param dsl the dsl code which defines the parser.
   * @param precedingDynamicVariables the keys of any preceding dynamic variables defined for this parser.
   * @return the parser object defined by the dsl code or a failure.
   */
  def compileMonitoringParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[MonitoringParser[A]]

  /**
   * Compiles a parser based on the supplied dsl code.
   * @param commandName the name of the command which the parser will parse.
   * @param dsl the dsl code which defines the parser.
   * @param precedingDynamicVariables the keys of any preceding dynamic variables defined for this parser.
   * @return the parser object defined by the dsl code or a failure.
   */
  def compileInterrogationParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[InterrogationParser[A]]

  /**
   * Compiles a parser based on the supplied dsl code.
   * @param commandName the name of the command which the parser will parse.
   * @param dsl the dsl code which defines the parser.
   * @param precedingDynamicVariables the keys of any preceding dynamic variables defined for this parser.
   * @return the parser object defined by the dsl code or a failure.
   */
  def compileBackupParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[BackupParser[A]]

  /**
   * The run time type accepted as input into the parser instances created by this compiler.
   */
  def inputType: TypeTag[A]
}
