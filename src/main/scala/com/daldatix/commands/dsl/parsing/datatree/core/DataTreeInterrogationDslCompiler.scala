/*
 * Compiles the YAML of an interrogation command into a CompiledDataTreeInterrogationDsl through a
 * chain of Try steps: node context, row transformation map, validated interrogation definition,
 * then dynamic variables. The transformation compiler is told which keys it may refer to: the
 * preceding dynamic variable names plus the context's row keys. The first failing step stops the
 * chain, and its Failure is the result. Compilation also fails when neither an interrogation
 * definition nor a dynamic variables definition came out of the YAML.
 */
package com.daldatix.commands.dsl.parsing.datatree.core

import com.daldatix.commands.dsl.parsing.datatree.NodeContextDslCompiler
import com.daldatix.commands.dsl.parsing.datatree.transformer.DataTreeRowTransformationMapDslCompiler
import com.daldatix.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.commands.parsing.datatree.walk.NodeContext
import com.daldatix.commands.parsing.datatree.DynamicVariableKey
import net.jcazevedo.moultingyaml._

import scala.util.{ Failure, Success, Try }

class DataTreeInterrogationDslCompiler[Node] private[core] (
    contextCompiler: NodeContextDslCompiler[Node],
    transformationCompiler: DataTreeRowTransformationMapDslCompiler,
    dynamicVariablesCompiler: DataTreeDynamicVariablesDefinitionCompiler[Node],
    definitionValidator: DataTreeDefinitionValidator) {

  def this(
    contextCompiler: NodeContextDslCompiler[Node],
    transformationCompiler: DataTreeRowTransformationMapDslCompiler,
    dynamicVariablesCompiler: DataTreeDynamicVariablesDefinitionCompiler[Node]) =
    // The public constructor supplies a default validator, built from false and a set holding the
    // TagKey class. The full constructor is visible only inside the core package.
    this(contextCompiler, transformationCompiler, dynamicVariablesCompiler,
      new DataTreeDefinitionValidator(false, Set(classOf[com.daldatix.commands.parsing.datatree.TagKey])))

  /**
   * Each step reads the same yaml and vars. The later steps depend on earlier results, so the
   * context must be compiled first.
   */
  def compile(commandName: String, yaml: YamlValue, vars: Map[String, String], precedingDynamicVariables: Set[String]): Try[CompiledDataTreeInterrogationDsl[Node]] = {
    for {
      // Making sure there's a context (allowed to not define any keys)
      context ← contextCompiler.compile(yaml, vars)

      // Compile and validate the items
      transformationMap ← transformationCompiler.compile(commandName, yaml, vars, precedingDynamicVariables.map(DynamicVariableKey.apply) ++ context.rowKeyToOperator.keySet)

      // validations
      interrogationDefinition ← compileDefinition(context, transformationMap)

      // dynamic variables
      dynamicVariablesDefinition ← dynamicVariablesCompiler.compile(commandName, yaml, vars, precedingDynamicVariables)

      result ← compile(interrogationDefinition, dynamicVariablesDefinition)
    } yield result
  }

  /**
   * Yields None rather than an error when nothing was defined, so a command may consist of dynamic
   * variables alone.
   */
  private def compileDefinition(context: NodeContext[Node], transformationMap: RowTransformationMap): Try[Option[DataTreeInterrogationDefinition[Node]]] = {
    // Treat all transformations defined as empty as undefined
    if (context.rowKeyToOperator.isEmpty && transformationMap.isEmpty) {
      // An empty context together with an empty map skips validation entirely. If either one is
      // non-empty, both go to the validator.
      Success(None)
    } else {
      definitionValidator.validate(context, transformationMap).map(_ ⇒
        Some(DataTreeInterrogationDefinition(context.rowKeyToOperator, transformationMap)))
    }
  }

  /**
   * Fails only when both are None. For example, no context keys and no transformations, but some
   * dynamic variables, still succeeds, with interrogationDefinition set to None.
   */
  private def compile(interrogationDefinition: Option[DataTreeInterrogationDefinition[Node]], dynamicVariablesDefinition: Option[DataTreeDynamicVariablesDefinition[Node]]): Try[CompiledDataTreeInterrogationDsl[Node]] = {
    if (interrogationDefinition.isEmpty && dynamicVariablesDefinition.isEmpty) {
      Failure(new Exception("No interrogation nor dynamic variables were defined"))
    } else {
      Success(CompiledDataTreeInterrogationDsl(interrogationDefinition, dynamicVariablesDefinition))
    }
  }
}
