package com.daldatix.commands.parsing.datatree.types.json.operators

import com.daldatix.commands.parsing.datatree.types.json.JsonChildExtractor

case class JsonCountOperator(childExtractor: JsonChildExtractor, path: String) extends JsonWalkOperator {
  /**
   * Always one element, the child count at path, so nothing found gives "0".
   */
  override def eval(node: Any): Set[String] = Set(childExtractor.extract(node, path).size.toString)
}
