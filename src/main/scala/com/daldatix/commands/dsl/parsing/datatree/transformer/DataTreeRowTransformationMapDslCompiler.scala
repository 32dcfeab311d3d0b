package com.daldatix.commands.dsl.parsing.datatree.transformer

import com.daldatix.commands.dsl.parsing.datatree.{DataTreeRawOperatorsDslCompiler, RawOperatorsNode}
import com.daldatix.commands.dsl.parsing.datatree.transformer.DataTreeRowTransformationMapDslCompiler.TRANSFORM_KEYWORD
import com.daldatix.commands.parsing.datatree.RowKey
import com.daldatix.commands.parsing.datatree.transformer.DataTreeRowTransformOperator
import com.daldatix.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.utils.common.TryHelper._
import com.daldatix.utils.common.yaml.YamlHelper
import net.jcazevedo.moultingyaml.YamlValue

import scala.util.{Failure, Success, Try}

/**
  * Offers a way to create a data tree row transformation map from a DSL code.
  * The map is used to apply the transformation logic on every row that's added to a data tree.
  *
  * @param operatorCompiler a compiler that is used to determine how to handle each line of the "transform section" of the DSL
  * @param rawOperatorsCompiler a compiler that is used to parse the DSL code of the transform section into a set of operators-per-key
  */
class DataTreeRowTransformationMapDslCompiler(operatorCompiler: DataTreeRowTransformOperatorCompiler,
                                              rawOperatorsCompiler: DataTreeRawOperatorsDslCompiler) {

  /**
    * Uses a default DataTreeRawOperatorsDslCompiler for parsing the transform section
    */
  def this(operatorCompiler: DataTreeRowTransformOperatorCompiler) {
    // Falls back to a DataTreeRawOperatorsDslCompiler built with its default factory.
    this(operatorCompiler, DataTreeRawOperatorsDslCompiler())
  }

  /**
    * @param commandName the command whose results are being walked on
    * @param yaml the full DSL code
    * @param vars DSL variables to use for the given DSL code
    * @param precedingKeys keys that would exist in each row before applying any of the code on this yaml
    * @return a map, matching between each row-key and the transformation that was defined to occur on it.
    */
  def compile(commandName: String, yaml: YamlValue, vars: Map[String, String], precedingKeys: Set[RowKey]): Try[RowTransformationMap] = {
    // A missing '_transform' section is not an error. It yields an empty map, so no row gets a
    // transformation.
    YamlHelper.getYamlValue(yaml, TRANSFORM_KEYWORD) match {
      case Some(section) =>
        for {
          // The section is first split into per-key operator nodes; DSL variables are passed along
          // for substitution.
          rawOperators <- rawOperatorsCompiler.compile(section, vars)
          map <- toTransformationMap(commandName, rawOperators, vars, precedingKeys)
        } yield map

      case None =>
        Success(Map.empty[RowKey, DataTreeRowTransformOperator])
    }
  }

  private def toTransformationMap(commandName: String, rawOperators: RawOperatorsNode, vars: Map[String, String], precedingKeys: Set[RowKey]): Try[RowTransformationMap] = {
    // Groups are checked before emptiness, so a section holding only groups reports the group
    // error.
    if (rawOperators.nested.nonEmpty) Failure(new Exception(s"'$TRANSFORM_KEYWORD' section cannot contain groups"))
    else if (rawOperators.current.isEmpty) Failure(new Exception(s"'$TRANSFORM_KEYWORD' section cannot be empty (delete it if it isn't needed)"))
    else {
      // Every key is compiled against the same precedingKeys. A transformation therefore cannot
      // reference keys produced by another entry in this section.
      val operatorsAttempts = rawOperators.current.map {
        case (key, yaml) =>
          operatorCompiler.compile(commandName, yaml, vars, precedingKeys).map(key -> _)
      }

      // The per-key attempts are merged into one Try holding the key-to-operator map.
      operatorsAttempts.flattenAttempts.map(_.toMap)
    }
  }
}

object DataTreeRowTransformationMapDslCompiler {
  /**
   * Visible across the datatree package, so other compilers can recognise this reserved key.
   */
  private[datatree] val TRANSFORM_KEYWORD = "_transform"
}
