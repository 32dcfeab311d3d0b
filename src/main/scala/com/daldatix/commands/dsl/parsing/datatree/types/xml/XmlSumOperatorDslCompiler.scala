/*
 * Compiles the '_sum' operator from a non-empty YAML string argument, which is expanded with the
 * variables through StringHelper.format.
 */
package com.daldatix.commands.dsl.parsing.datatree.types.xml

import com.daldatix.commands.parsing.datatree.types.xml.XmlChildExtractor
import com.daldatix.commands.parsing.datatree.types.xml.operators.{XmlSumOperator, XmlTextOperator, XmlWalkOperator}
import com.daldatix.utils.common.StringHelper
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

import scala.util.{Failure, Try}

/**
 * Compiles the '_sum' operator that sums up elements that match the xpath that it's given
 */
class XmlSumOperatorDslCompiler(childExtractor: XmlChildExtractor) extends XmlWalkOperatorDslCompiler {
  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[XmlWalkOperator] =
    yaml match {
      // Unlike with '_name' and '_text', an empty argument is an error here.
      case YamlString("") => Failure(new Exception("The argument of the operator is empty"))
      case YamlString(xpath) =>
        for {
          formatted <- StringHelper.format(xpath, vars)
        } yield {
          // The formatted path goes into an XmlTextOperator, and the XmlSumOperator wraps that
          // text operator instead of holding the path itself. This is why compile declares the
          // general XmlWalkOperator as its result type.
          new XmlSumOperator(new XmlTextOperator(childExtractor, Some(formatted)))
        }
      case _ => Failure(new Exception(s"The argument of the operator isn't a string: $yaml"))
    }
}

object XmlSumOperatorDslCompiler {
  val KEYWORD = "_sum"
}
