/*
 * Builds an XML node parser from YAML: the line-omitter compiler reads the settings, and its
 * result is wrapped in a string-to-XML parser producing XmlW3cNode values.
 */
package com.daldatix.commands.dsl.parsing.datatree.types.xml

import com.daldatix.commands.dsl.parsing.datatree.{LineOmitterDslCompiler, NodeParserDslCompiler}
import com.daldatix.commands.parsing.datatree.types.xml.{StringToXmlParser, XmlW3cNode}
import net.jcazevedo.moultingyaml.YamlValue

import scala.reflect.runtime.universe._
import scala.util.Try

class XmlNodeParserDslCompiler(lineOmitterCompiler: LineOmitterDslCompiler) extends NodeParserDslCompiler[String, XmlW3cNode] {
  /**
   * A Failure from the line-omitter compile passes through unchanged; only a Success builds a
   * StringToXmlParser.
   */
  override def compile(yaml: YamlValue): Try[StringToXmlParser] = lineOmitterCompiler.compile(yaml).map(new StringToXmlParser(_))
  override def inputTypeTag: TypeTag[String] = typeTag[String]
}
