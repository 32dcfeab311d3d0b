/*
 * Builds collector parsers from a DSL string for a single raw input type. The monitoring and
 * interrogation paths follow the same sequence: parse the YAML, compile its variables, compile the
 * node parser, then hand everything to the matching DSL compiler. The compiled definitions are
 * wrapped into a parser that shares rowsParser with a DataTreeDynamicVariablesParser. The backup
 * path ignores the DSL. The input type comes from the node parser compiler.
 */
package com.daldatix.commands.dsl.parsing.datatree.core

import com.daldatix.utils.common.yaml.YamlParser
import com.daldatix.commands.dsl.parsing.CollectorParserDslCompiler
import com.daldatix.commands.dsl.parsing.datatree.{DataTreeDslVariablesCompiler, NodeParserDslCompiler}
import com.daldatix.commands.parsing.datatree.{DataTreeDynamicVariablesParser, DataTreeInterrogationParser, DataTreeMonitoringParser, RowsParser}
import com.daldatix.commands.parsing.{BackupParser, BackupParserResult}

import scala.reflect.runtime.universe._
import scala.util.{Success, Try}

class DataTreeParserDslCompiler[Raw, Node](
  yamlParser: YamlParser,
  varsCompiler: DataTreeDslVariablesCompiler,
  monitoringCompiler: DataTreeMonitoringDslCompiler[Node],
  interrogationCompiler: DataTreeInterrogationDslCompiler[Node],
  nodeParserCompiler: NodeParserDslCompiler[Raw, Node],
  rowsParser: RowsParser[Node]) extends CollectorParserDslCompiler[Raw] {

  override def compileMonitoringParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[DataTreeMonitoringParser[Raw, Node]] = {
    for {
      yaml ← yamlParser.parse(dsl)
      // Variables come before the DSL compiler because they are passed into it. A YAML or variable
      // failure stops the chain before any node parser is built.
      vars ← varsCompiler.compile(yaml)
      nodeParser ← nodeParserCompiler.compile(yaml)
      compiledDsl ← monitoringCompiler.compile(commandName, yaml, vars, precedingDynamicVariables)
    } yield new DataTreeMonitoringParser(nodeParser, rowsParser, compiledDsl.metricDefinitions, new DataTreeDynamicVariablesParser(rowsParser, compiledDsl.dynamicVariablesDefinition), compiledDsl.isNoMetricsAllowed)
  }

  override def compileInterrogationParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[DataTreeInterrogationParser[Raw, Node]] = {
    for {
      yaml ← yamlParser.parse(dsl)
      vars ← varsCompiler.compile(yaml)
      nodeParser ← nodeParserCompiler.compile(yaml)
      compiledDsl ← interrogationCompiler.compile(commandName, yaml, vars, precedingDynamicVariables)
    } yield new DataTreeInterrogationParser(nodeParser, rowsParser, compiledDsl.interrogationDefinition, new DataTreeDynamicVariablesParser(rowsParser, compiledDsl.dynamicVariablesDefinition))
  }

  /**
   * Ignores commandName, dsl and the preceding variables, and always succeeds.
   */
  override def compileBackupParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[BackupParser[Raw]] = {
    // Passes the raw data through unchanged
    Success(new BackupParser[Raw] {
      // The time and dynamic variables are not used; the result just wraps the input data.
      override def parse(data: Raw, time: Long, dynamicVariables: Map[String, String]): Try[BackupParserResult[Raw]] = Success(BackupParserResult(data))
      // Produces no variables, so later commands gain no keys from a backup.
      override def parsedVariablesKeys: Set[String] = Set.empty
    })
  }

  override def inputType: TypeTag[Raw] = nodeParserCompiler.inputTypeTag
}
