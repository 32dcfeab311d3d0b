/*
 * Compiles the '_count' operator, whose YAML argument must be a non-empty string. That string is
 * expanded with the supplied variables through StringHelper.format and, together with the injected
 * XmlChildExtractor, becomes an XmlCountOperator.
 */
package com.daldatix.commands.dsl.parsing.datatree.types.xml

import com.daldatix.commands.parsing.datatree.types.xml.XmlChildExtractor
import com.daldatix.commands.parsing.datatree.types.xml.operators.XmlCountOperator
import com.daldatix.utils.common.StringHelper
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

import scala.util.{Failure, Try}

/**
 * Compiles the '_count' operator that counts the number of elements that match the xpath in the operator's argument
 */
class XmlCountOperatorDslCompiler(childExtractor: XmlChildExtractor) extends XmlWalkOperatorDslCompiler {
  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[XmlCountOperator] =
    yaml match {
      // Emptiness is checked on the raw string, so a string that formats to empty still passes.
      case YamlString("") => Failure(new Exception("The argument of the operator is empty"))
      case YamlString(xpath) =>
        for {
          // A formatting failure becomes the result of compile.
          formatted <- StringHelper.format(xpath, vars)
        } yield {
          new XmlCountOperator(childExtractor, formatted)
        }
      case _ => Failure(new Exception(s"The argument of the operator isn't a string: $yaml"))
    }
}

object XmlCountOperatorDslCompiler {
  val KEYWORD = "_count"
}
