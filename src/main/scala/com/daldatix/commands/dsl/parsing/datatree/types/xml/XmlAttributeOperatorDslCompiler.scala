/*
 * Turns the YAML argument of the '_attribute' operator into an XmlAttributeOperator. compile reads
 * a required '_name' string and an optional '_path' string from that argument, expands each with
 * the supplied variables through StringHelper.format, and passes both to the operator together
 * with the injected XmlChildExtractor. The first step that fails stops the chain, and compile
 * returns its Failure unchanged.
 */
package com.daldatix.commands.dsl.parsing.datatree.types.xml

import com.daldatix.commands.dsl.parsing.datatree.types.xml.XmlAttributeOperatorDslCompiler.{ARG_NAME, ARG_PATH}
import com.daldatix.commands.parsing.datatree.types.xml.XmlChildExtractor
import com.daldatix.commands.parsing.datatree.types.xml.operators.XmlAttributeOperator
import com.daldatix.utils.common.StringHelper
import com.daldatix.utils.common.yaml.YamlHelper
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

import scala.util.{Failure, Success, Try}

/**
 * Compiles the '_attribute' operator that selects attributes of an XML element
 */
class XmlAttributeOperatorDslCompiler(childExtractor: XmlChildExtractor) extends XmlWalkOperatorDslCompiler {
  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[XmlAttributeOperator] = {
    for {
      // The name is checked before the path, so when both arguments are malformed the reported
      // error concerns the name.
      name <- compileName(yaml, vars)
      xpath <- compilePath(yaml, vars)
    } yield new XmlAttributeOperator(childExtractor, name, xpath)
  }

  private def compileName(yaml: YamlValue, vars: Map[String, String]): Try[String] = {
    YamlHelper.getYamlValue(yaml, ARG_NAME) match {
      // An empty name is rejected before any formatting is done.
      case Some(YamlString("")) => Failure(new Exception(s"The '$ARG_NAME' argument is empty"))
      case Some(YamlString(value)) =>
        for {
          formatted <- StringHelper.format(value, vars)
        } yield {
          formatted
        }
      case Some(x) => Failure(new Exception(s"The '$ARG_NAME' argument isn't a string but: $x"))
      case None => Failure(new Exception(s"Can't find the '$ARG_NAME' argument"))
    }
  }

  private def compilePath(yaml: YamlValue, vars: Map[String, String]): Try[Option[String]] = {
    YamlHelper.getYamlValue(yaml, ARG_PATH) match {
      // An empty '_path' and an absent '_path' both give Success(None), so the path is optional
      // while the name is required.
      case Some(YamlString("")) => Success(None)
      case Some(YamlString(value)) =>
        for {
          formatted <- StringHelper.format(value, vars)
        } yield {
          Some(formatted)
        }
      case Some(x) => Failure(new Exception(s"The '$ARG_PATH' argument isn't a string but: $x"))
      case None => Success(None)
    }
  }
}

object XmlAttributeOperatorDslCompiler {
  val KEYWORD = "_attribute"

  private[xml] val ARG_NAME = "_name"
  private[xml] val ARG_PATH = "_path"
}
