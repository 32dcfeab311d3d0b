/*
 * Compiles one metric's YAML into a DataTreeMetricDefinition. It first builds a node context, then
 * a transformation map that may refer to the context's keys and to dynamic variables defined
 * earlier. It validates the two together, and finally decides whether the metric has a double or a
 * complex value. The value kind comes from which value keys appear anywhere in the context tree or
 * the map, checked against the optional `_value` field.
 */
package com.daldatix.commands.dsl.parsing.datatree.core

import com.daldatix.commands.dsl.parsing.datatree.NodeContextDslCompiler
import com.daldatix.commands.dsl.parsing.datatree.core.DataTreeMetricDefinition.{ComplexDefinition, DoubleDefinition, ValueDefinition}
import com.daldatix.commands.dsl.parsing.datatree.core.DataTreeMetricDefinitionCompiler._
import com.daldatix.commands.dsl.parsing.datatree.transformer.DataTreeRowTransformationMapDslCompiler
import com.daldatix.commands.parsing.datatree._
import com.daldatix.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.commands.parsing.datatree.walk.NodeContext
import com.daldatix.utils.common.yaml.YamlHelper._
import net.jcazevedo.moultingyaml._

import scala.util.{Failure, Success, Try}

/**
  * Compiles a YAML that defines a single metric
  */
class DataTreeMetricDefinitionCompiler[Node] private[core](contextCompiler: NodeContextDslCompiler[Node],
                                                           transformationCompiler: DataTreeRowTransformationMapDslCompiler,
                                                           definitionValidator: DataTreeDefinitionValidator) {

  /**
    *
    * @param contextCompiler        The compiler that would compile a context
    * @param transformationCompiler The compiler that would compile a transformation map
    */
  def this(contextCompiler: NodeContextDslCompiler[Node],
           transformationCompiler: DataTreeRowTransformationMapDslCompiler) {
    // The default validator is given the double and complex value key types twice and the tag key
    // type once; DataTreeDefinitionValidator decides what each argument means.
    this(contextCompiler, transformationCompiler, new DataTreeDefinitionValidator(true, Set(DoubleValueKey.getClass, classOf[ComplexValueKey]), Set(DoubleValueKey.getClass, classOf[ComplexValueKey]), Set(classOf[TagKey])))
  }

  def compile(commandName: String, yaml: YamlValue, vars: Map[String, String], precedingDynamicVariables: Set[String]): Try[DataTreeMetricDefinition[Node]] = {
    // The transformation map is compiled against the earlier dynamic variable names, wrapped as
    // DynamicVariableKey, together with all keys of this context. The first failed step stops the
    // chain.
    for (context <- contextCompiler.compile(yaml, vars);
         transformationMap <- transformationCompiler.compile(commandName, yaml, vars, precedingDynamicVariables.map(k => DynamicVariableKey(k)) ++ context.allKeys);
         _ <- definitionValidator.validate(context, transformationMap);
         valueDefinition <- compileValueDefinition(context, transformationMap, yaml)) yield new DataTreeMetricDefinition(context, transformationMap, valueDefinition)
  }

  private def compileValueDefinition(context: NodeContext[Node], transformationMap: RowTransformationMap, yaml: YamlValue): Try[ValueDefinition] = {
    val hasDoubleKey = hasKey(context, _ == DoubleValueKey) || transformationMap.contains(DoubleValueKey)
    val hasComplexKey = hasKey(context, _.isInstanceOf[ComplexValueKey]) || transformationMap.keys.exists(_.isInstanceOf[ComplexValueKey])

    // A missing `_value` means no complex-array. The only accepted value is the string
    // "complex-array". Any other value, even another string, fails.
    val isComplexArrayAttempt = getYamlValue(yaml, KEYWORD_VALUE_TYPE) match {
      case Some(YamlString(KEYWORD_VALUE_TYPE_COMPLEX_ARRAY)) => Success(true)
      case None => Success(false)
      case Some(other) => Failure(new Exception(s"Not a valid value for field '$KEYWORD_VALUE_TYPE': $other"))
    }

    // The case order sets precedence. A complex-array request with no complex key fails. Otherwise
    // any double key gives DoubleDefinition, even when complex-array was requested. Otherwise the
    // result is ComplexDefinition carrying the flag. For example, with no `_value` and only
    // complex keys, the result is ComplexDefinition(false).
    isComplexArrayAttempt flatMap {
      case true if !hasComplexKey => Failure(new Exception("Value type defined as complex-array but no complex value sections were found"))
      case _ if hasDoubleKey => Success(DoubleDefinition)
      case isComplexArray => Success(ComplexDefinition(isComplexArray))
    }

  }

  /**
   * Searches depth-first through the context and its child contexts. Because `||` does not
   * evaluate its right side once the left is true, the fold stops recursing after the first match.
   */
  private def hasKey(context: NodeContext[_], p: RowKey => Boolean): Boolean = {
    val currentContextContains = context.rowKeyToOperator.keySet.exists(p)
    if (currentContextContains) true
    else {
      context.childrenPathToContext.values.foldLeft(false)((x, y) => x || hasKey(y, p))
    }
  }

}

object DataTreeMetricDefinitionCompiler {
  private[core] val KEYWORD_VALUE_TYPE = "_value"
  private[core] val KEYWORD_VALUE_TYPE_COMPLEX_ARRAY = "complex-array"
}
