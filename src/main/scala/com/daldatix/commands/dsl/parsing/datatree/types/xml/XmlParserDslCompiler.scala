package com.daldatix.commands.dsl.parsing.datatree.types.xml

/**
 * Holds the name of the XML parser in the DSL.
 */
object XmlParserDslCompiler {
  /**
   * DSL definitions refer to the XML parser by this exact string, so changing it changes what they
   * must say.
   */
  val PARSER_NAME = "XML"
}
