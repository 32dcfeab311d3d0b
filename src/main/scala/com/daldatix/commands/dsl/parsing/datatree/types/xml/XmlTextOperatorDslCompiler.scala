/*
 * Compiles the '_text' operator, taking any YAML string as an optional path for an XmlTextOperator
 * built with the injected XmlChildExtractor. Arguments that are not strings fail.
 */
package com.daldatix.commands.dsl.parsing.datatree.types.xml

import com.daldatix.commands.parsing.datatree.types.xml.XmlChildExtractor
import com.daldatix.commands.parsing.datatree.types.xml.operators.XmlTextOperator
import com.daldatix.utils.common.StringHelper
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

import scala.util.{Failure, Success, Try}

/**
 * Compiles the '_text' operator that extracts the text value of the selected element
 */
class XmlTextOperatorDslCompiler(childExtractor: XmlChildExtractor) extends XmlWalkOperatorDslCompiler {
  override def compile(yaml: YamlValue, vars: Map[String, String]) : Try[XmlTextOperator] = {
    yaml match {
      case argument : YamlString => compilePath(argument.value, vars).map(xpath => new XmlTextOperator(childExtractor, xpath))
      case _ => Failure(new Exception(s"The operator argument isn't a string: $yaml"))
    }
  }

  private def compilePath(path: String, vars: Map[String, String]): Try[Option[String]] =
    // An empty string maps to None without formatting. Otherwise the formatted path is wrapped in
    // Some, and a formatting failure fails the whole compile.
    if (path.isEmpty) Success(None)
    else StringHelper.format(path, vars).map(f => Some(f))
}

object XmlTextOperatorDslCompiler {
  val KEYWORD = "_text"
}
