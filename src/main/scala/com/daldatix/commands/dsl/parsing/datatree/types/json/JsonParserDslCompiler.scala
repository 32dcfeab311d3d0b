/*
 * Holds a single constant, PARSER_NAME, set to "JSON".
 */
package com.daldatix.commands.dsl.parsing.datatree.types.json

object JsonParserDslCompiler {
  val PARSER_NAME = "JSON"
}
