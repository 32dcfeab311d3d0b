/*
 * Narrows the generic data-tree walk operator compiler to XmlW3cNode trees, so each implementing
 * compiler must return an XmlWalkOperator from compile.
 */
package com.daldatix.commands.dsl.parsing.datatree.types.xml

import com.daldatix.commands.dsl.parsing.datatree.DataTreeWalkOperatorDslCompiler
import com.daldatix.commands.parsing.datatree.types.xml.XmlW3cNode
import com.daldatix.commands.parsing.datatree.types.xml.operators.XmlWalkOperator
import net.jcazevedo.moultingyaml.YamlValue

import scala.util.Try

/**
 * A compiler of walk operators over XML nodes
 */
trait XmlWalkOperatorDslCompiler extends DataTreeWalkOperatorDslCompiler[XmlW3cNode] {
  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[XmlWalkOperator]
}
