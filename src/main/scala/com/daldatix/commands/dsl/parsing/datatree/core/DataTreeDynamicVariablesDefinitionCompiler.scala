package com.daldatix.commands.dsl.parsing.datatree.core

import com.daldatix.commands.dsl.parsing.datatree.core.DataTreeDynamicVariablesDefinitionCompiler.KEYWORD_DYNAMIC_VARIABLES_SECTION
import com.daldatix.commands.dsl.parsing.datatree.NodeContextDslCompiler
import com.daldatix.commands.dsl.parsing.datatree.transformer.DataTreeRowTransformationMapDslCompiler
import com.daldatix.commands.parsing.datatree.DynamicVariableKey
import com.daldatix.utils.common.yaml.YamlHelper.getYamlValue
import net.jcazevedo.moultingyaml.{YamlObject, YamlValue}

import scala.util.{Failure, Success, Try}

/**
  * Builds [[DataTreeDynamicVariablesDefinition]]
  */
class DataTreeDynamicVariablesDefinitionCompiler[Node] private[core](contextCompiler: NodeContextDslCompiler[Node],
                                                                     transformationCompiler: DataTreeRowTransformationMapDslCompiler,
                                                                     definitionValidator: DataTreeDefinitionValidator) {

  /**
   * The default validator forbids groups and requires a DynamicVariableKey. Because it has no
   * conflicting or extra classes, only DynamicVariableKey and TemporaryVariableKey keys are
   * allowed.
   */
  def this(contextCompiler: NodeContextDslCompiler[Node], transformationCompiler: DataTreeRowTransformationMapDslCompiler) =
    this(
      contextCompiler,
      transformationCompiler,
      new DataTreeDefinitionValidator(false, Set(classOf[DynamicVariableKey]))
    )

  def compile(commandName: String,
              yaml: YamlValue,
              vars: Map[String, String],
              precedingDynamicVariables: Set[String]): Try[Option[DataTreeDynamicVariablesDefinition[Node]]] = {

    // A missing section is not an error and yields Success(None). Any value other than a YAML
    // object fails.
    getYamlValue(yaml, KEYWORD_DYNAMIC_VARIABLES_SECTION) match {
      case Some(yamlValue: YamlObject) =>
        for {
          context <- contextCompiler.compile(yamlValue, vars)
          // The transformation is compiled against the known keys. These are the earlier dynamic
          // variable names wrapped as DynamicVariableKey, plus the keys this section's context
          // just defined, which is why the context must be compiled first.
          transformationMap <- transformationCompiler.compile(commandName, yamlValue, vars, precedingDynamicVariables.map(key => DynamicVariableKey(key)) ++ context.rowKeyToOperator.keySet)
          _ <- definitionValidator.validate(context, transformationMap)
        } yield Some(new DataTreeDynamicVariablesDefinition(context.rowKeyToOperator, transformationMap))
      case Some(_) => Failure(new Exception(s"'$KEYWORD_DYNAMIC_VARIABLES_SECTION' section is not in key-value format"))
      case None => Success(None)
    }
  }
}

object DataTreeDynamicVariablesDefinitionCompiler {
  /**
   * The section keyword is looked up in the command YAML.
   */
  private[core] val KEYWORD_DYNAMIC_VARIABLES_SECTION = "_dynamic_vars"
}
