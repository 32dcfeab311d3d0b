package com.daldatix.commands.dsl.parsing.datatree

import com.daldatix.commands.dsl.parsing.datatree.DataTreeDslVariablesCompiler.KEYWORD_VARS
import com.daldatix.utils.common.TryHelper._
import com.daldatix.utils.common.yaml.YamlHelper._
import net.jcazevedo.moultingyaml._

import scala.util.{Failure, Success, Try}

/**
  * Compiler for variables section of the datatree DSL.
  */
class DataTreeDslVariablesCompiler {

  /**
    * Parse key/values from the variable section.
    *
    * @param yaml yaml representation of the DSL.
    * @return try of key/value mapping.
    */
  def compile(yaml: YamlValue): Try[Map[String, String]] = {

    // The yaml could either not have any variables section, an empty one, or one with key values for the variables:

    getYamlValue(yaml, KEYWORD_VARS) match {
      // A missing section is not an error and yields no variables.
      case None => Success(Map())

      // We assume here that the yaml is an object of key/value pair, and each key and value are just strings
      case Some(YamlObject(fields)) => fields.map {
        // We only accept key/value to be both strings
        case (YamlString(k), YamlString(v)) => Success(k -> v)
        // Non-string scalars such as numbers or booleans are rejected, not converted to text.
        case fieldEntry => Failure(new Exception(s"Unknown variable type: ${fieldEntry._1} -> ${fieldEntry._2}"))
      }.flattenAttempts.map(_.toMap)

      // Also reached when the section is present but holds a list, a scalar or null.
      case _ =>
        Failure(new Exception("The variables section isn't in a key/value format"))
    }
  }

}

object DataTreeDslVariablesCompiler {
  private[datatree] val KEYWORD_VARS: String = "_vars"
}
