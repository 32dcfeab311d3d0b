package com.daldatix.commands.dsl.parsing.datatree.types.json

import com.daldatix.commands.parsing.datatree.types.json.JsonChildExtractor
import com.daldatix.commands.parsing.datatree.types.json.operators.JsonValueOperator
import com.daldatix.utils.common.StringHelper
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

import scala.util.{Failure, Success, Try}

/**
  * Compiles Json value operators from yaml code. For example:
  * "_value: path.to.array"
  *
  * If the argument given is an empty string, then the value given to the operator's walk will be used.
  */
class JsonValueOperatorDslCompiler(childExtractor: JsonChildExtractor) extends JsonWalkOperatorDslCompiler {

  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[JsonValueOperator] = {
    yaml match {
      // Non-string YAML such as a map or list is rejected.
      case YamlString(path) => compilePath(path, vars).map(xpath => new JsonValueOperator(childExtractor, xpath))
      case _ => Failure(new Exception(s"The operator argument isn't a string: $yaml"))
    }
  }

  /**
   * An empty raw path gives None, meaning the walked value itself is used. The check runs before
   * substitution, so variables are never applied in that case.
   */
  private def compilePath(path: String, vars: Map[String, String]): Try[Option[String]] = {
    if (path.isEmpty) Success(None)
    else StringHelper.format(formatString = path, replacements = vars).map(Some(_))
  }
}

object JsonValueOperatorDslCompiler {
  val KEYWORD = "_value"
}
