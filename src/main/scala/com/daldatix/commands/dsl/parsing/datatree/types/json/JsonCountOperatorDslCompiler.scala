/*
 * Builds a JsonCountOperator from a YAML string holding a path: the path is run through
 * StringHelper.format with the DSL variables, and the result is paired with the injected
 * JsonChildExtractor. An empty string or any non-string YAML value gives a Failure instead of an
 * operator.
 */
package com.daldatix.commands.dsl.parsing.datatree.types.json

import com.daldatix.commands.parsing.datatree.types.json.JsonChildExtractor
import com.daldatix.commands.parsing.datatree.types.json.operators.JsonCountOperator
import com.daldatix.utils.common.StringHelper
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

import scala.util.{Failure, Try}

/**
  * Compiles Json count operators from yaml code. For example:
  * "_count: path.to.array"
  */
class JsonCountOperatorDslCompiler(childExtractor: JsonChildExtractor) extends JsonWalkOperatorDslCompiler {

  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[JsonCountOperator] = {
    yaml match {
      // Emptiness is checked on the raw string before variables are substituted, and a failed
      // substitution comes back as the returned Failure.
      case YamlString(path) if path.nonEmpty => StringHelper.format(formatString = path, replacements = vars).map(new JsonCountOperator(childExtractor, _))
      case YamlString(path) => Failure(new Exception("The argument of the operator is empty"))
      case _ => Failure(new Exception(s"The argument of the operator isn't a string: $yaml"))
    }
  }
}

object JsonCountOperatorDslCompiler {
  val KEYWORD = "_count"
}
