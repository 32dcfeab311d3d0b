/*
 * Contract for compiling YAML into a NodeParser from Raw to Node, exposing a TypeTag of Raw for
 * runtime type inspection.
 */
package com.daldatix.commands.dsl.parsing.datatree

import com.daldatix.commands.parsing.datatree.NodeParser
import net.jcazevedo.moultingyaml.YamlValue

import scala.reflect.runtime.universe._
import scala.util.Try

/**
  * Builds a [[NodeParser]] instance
  */
trait NodeParserDslCompiler[Raw, Node] {

  def compile(yaml: YamlValue): Try[NodeParser[Raw, Node]]

  def inputTypeTag: TypeTag[Raw]
}
