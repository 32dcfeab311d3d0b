/*
 * Sums numbers read from a node at the value operator's path, or the node itself when no path is
 * set, giving at most one string.
 */
package com.daldatix.commands.parsing.datatree.types.json.operators

import com.jayway.jsonpath.JsonPath

import scala.collection.JavaConverters._
import scala.util.Try

case class JsonSumOperator(jsonValueOperator: JsonValueOperator) extends JsonWalkOperator {
  override def eval(node: Any): Set[String] = {
    // Unparseable values are skipped; equal values each count.
    val values = jsonValueOperator.path.fold(Seq(node))(p => Try(JsonPath.read[Any](node, p)).map {
      // A collection adds each element, so [1, 2] sums to "3.0".
      case collection: java.util.Collection[_] => collection.asScala.toSeq
      case value => Seq(value)
    }.getOrElse(Seq()))
    val doubles = values.flatMap(v => Try {v.toString.toDouble}.toOption)

    // No readable number gives an empty set rather than "0".
    if(doubles.isEmpty) Set()
    else Set(doubles.foldLeft(0D)((left, right) => left + right).toString)
  }
}
