/*
 * Builds a JSON node parser from YAML by delegating to the line-omitter compiler and wrapping its
 * result in a string-to-JSON parser. The declared input type is String.
 */
package com.daldatix.commands.dsl.parsing.datatree.types.json

import com.daldatix.commands.dsl.parsing.datatree.{LineOmitterDslCompiler, NodeParserDslCompiler}
import com.daldatix.commands.parsing.datatree.types.json.StringToJsonParser
import net.jcazevedo.moultingyaml.YamlValue

import scala.reflect.runtime.universe._
import scala.util.Try

class JsonNodeParserDslCompiler(lineOmitterCompiler: LineOmitterDslCompiler) extends NodeParserDslCompiler[String, Any] {
  /**
   * A failed line-omitter compile stays a Failure here, so no parser is built; only a Success is
   * wrapped.
   */
  override def compile(yaml: YamlValue): Try[StringToJsonParser] = lineOmitterCompiler.compile(yaml).map(new StringToJsonParser(_))
  /**
   * Reports String as the input type.
   */
  override def inputTypeTag: TypeTag[String] = typeTag[String]
}
