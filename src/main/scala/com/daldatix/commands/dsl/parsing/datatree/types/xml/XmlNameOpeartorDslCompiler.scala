/*
 * Compiles the '_name' operator, accepting any YAML string as its argument. An empty string means
 * no path, and a non-empty one is expanded with the variables through StringHelper.format. The
 * optional path and the injected XmlChildExtractor then build an XmlNameOperator.
 */
package com.daldatix.commands.dsl.parsing.datatree.types.xml

import com.daldatix.commands.parsing.datatree.types.xml.XmlChildExtractor
import com.daldatix.commands.parsing.datatree.types.xml.operators.XmlNameOperator
import com.daldatix.utils.common.StringHelper
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

import scala.util.{Failure, Success, Try}

/**
 * Compiles the '_name' operator that returns the name of the selected element
 */
class XmlNameOpeartorDslCompiler(childExtractor: XmlChildExtractor) extends XmlWalkOperatorDslCompiler {
  override def compile(yaml: YamlValue, vars: Map[String, String]) : Try[XmlNameOperator] = {
    yaml match {
      case argument : YamlString => compilePath(argument.value, vars).map(xpath => new XmlNameOperator(childExtractor, xpath))
      case _ => Failure(new Exception(s"The operator argument isn't a string: $yaml"))
    }
  }

  private def compilePath(path: String, vars: Map[String, String]): Try[Option[String]] =
    // Emptiness is tested before formatting, so "" gives None without calling StringHelper.format.
    // Here, unlike with '_count', an empty argument is valid.
    if (path.isEmpty) Success(None)
    else StringHelper.format(path, vars).map(f => Some(f))
}

object XmlNameOpeartorDslCompiler {
  val KEYWORD = "_name"
}
