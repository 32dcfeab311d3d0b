package com.daldatix.commands.dsl.parsing.datatree.transformer

import com.daldatix.commands.parsing.datatree.RowKey
import com.daldatix.commands.parsing.datatree.transformer.DataTreeRowTransformOperator
import net.jcazevedo.moultingyaml.YamlValue

import scala.util.Try

/**
  * Offers a way to create a transformation logic to be applied on each row of a CollectorDataTree, based on some DSL code.
  */
trait DataTreeRowTransformOperatorCompiler {
  /**
    * @param commandName the command whose results are being walked on
    * @param yaml the DSL code
    * @param vars DSL variables to use when parsing the DSL code
    * @param precedingKeys row keys that occur before the current transformation (i.e. the output of a previous transformation, or the raw command results)
    * @return a [[Try]] containing an operator that would apply this logic on a row of a CollectorDataTree, or a failure if parsing the DSL code
    *         failed.
    */
  def compile(commandName: String, yaml: YamlValue, vars: Map[String, String], precedingKeys: Set[RowKey]): Try[DataTreeRowTransformOperator]
}
