package com.daldatix.commands.dsl.parsing.datatree.types.json

import com.daldatix.commands.parsing.datatree.types.json.JsonChildExtractor
import com.daldatix.commands.parsing.datatree.types.json.operators.{JsonSumOperator, JsonValueOperator, JsonWalkOperator}
import com.daldatix.utils.common.StringHelper
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

import scala.util.{Failure, Try}

/**
  * Compiles Json sum operators from yaml code. For example:
  * "_sum: data.things"
  *
  * This will produce a sum of all the values in the elements located at the provided path.
  */
class JsonSumOperatorDslCompiler(childExtractor: JsonChildExtractor) extends JsonWalkOperatorDslCompiler {

  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[JsonWalkOperator] = {
    yaml match {
      // The sum reads its elements through a value operator. The path is always Some here, because
      // an empty path is rejected below rather than meaning the walked value itself.
      case YamlString(path) if path.nonEmpty => StringHelper.format(formatString = path, replacements = vars).map(xpath => new JsonSumOperator(new JsonValueOperator(childExtractor, Some(xpath))))
      // Unlike '_value', an empty argument is an error for '_sum'.
      case YamlString(path) => Failure(new Exception("The argument of the operator is empty"))
      case _ => Failure(new Exception(s"The argument of the operator isn't a string: $yaml"))
    }
  }
}

object JsonSumOperatorDslCompiler {
  val KEYWORD = "_sum"
}
