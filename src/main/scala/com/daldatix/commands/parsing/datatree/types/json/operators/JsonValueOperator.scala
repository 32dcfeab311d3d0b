/*
 * Evaluates a path against a JSON node and returns the string forms of the scalar values it
 * reaches, dropping java.util collections and maps; with no path the node itself is tested.
 */
package com.daldatix.commands.parsing.datatree.types.json.operators

import com.daldatix.commands.parsing.datatree.types.json.JsonChildExtractor

case class JsonValueOperator(childExtractor: JsonChildExtractor, path: Option[String]) extends JsonWalkOperator {
  override def eval(node: Any): Set[String] = {
    val nodes = path match {
      case Some(p) => childExtractor.extract(node, p)
      case None    => Set(node)
    }

    // only leaf values are kept; nested collections and objects are skipped
    nodes.filter {
      case _: java.util.Collection[_] => false
      case _: java.util.Map[_, _]     => false
      case _                          => true
    }.map(_.toString)
  }
}
