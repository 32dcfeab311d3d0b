package com.daldatix.commands.parsing.datatree.types.json.operators

import com.daldatix.commands.parsing.datatree.types.json.JsonChildExtractor
import com.jayway.jsonpath.JsonPath

import scala.util.Try

case class JsonCountOperator(childExtractor: JsonChildExtractor, path: String) extends JsonWalkOperator {
  /**
   * Always one element, the child count at path (equal children each counted), so nothing found gives "0".
   */
  override def eval(node: Any): Set[String] = Set(Try(JsonPath.read[Any](node, path)).map {
    case collection: java.util.Collection[_] => collection.size
    case _ => 1
  }.getOrElse(0).toString)
}
