package com.daldatix.commands.dsl.parsing.datatree.transformer

import com.daldatix.commands.parsing.awk.CollectorAwkCompiler
import com.daldatix.commands.parsing.datatree.RowKey
import com.daldatix.commands.parsing.datatree.transformer.AwkTransformOperator
import com.daldatix.utils.common.StringHelper
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

import scala.util.{Failure, Try}

/**
  * Creates AwkTransformOperator from DSL code
  */
class AwkTransformOperatorCompiler(awkCompiler: CollectorAwkCompiler) extends DataTreeRowTransformOperatorCompiler {

  /**
   * DSL variables are substituted first. Placeholders still left after that are treated as Awk
   * variables, with the preceding row keys passed as the allowed names. If substitution fails, the
   * Awk compile is skipped.
   */
  override def compile(commandName: String, yaml: YamlValue, vars: Map[String, String], precedingKeys: Set[RowKey]): Try[AwkTransformOperator] = {
    yaml match {
      case YamlString(rawCode) =>
        for {
        // first apply our DSL variables
          codeWithDslVariables <- StringHelper.format(formatString = rawCode, replacements = vars)

          // now compile the Awk code, such that any remaining variables are assumed to be Awk variables and allowed.
          runner <- awkCompiler.compile(commandName, codeWithDslVariables, precedingKeys.map(_.toAwkVariable))

        } yield new AwkTransformOperator(runner)

      // A YAML map or list is rejected; only a plain string holds Awk code.
      case _ => Failure(new Exception(s"AWK code isn't a string but: $yaml"))
    }
  }
}
