package com.daldatix.commands.parsing.datatree.types.json.operators

import scala.util.Try

case class JsonSumOperator(jsonValueOperator: JsonValueOperator) extends JsonWalkOperator {
  override def eval(node: Any): Set[String] = {
    // Unparseable values are skipped; equal strings collapse in the Set and count once.
    val doubles = jsonValueOperator.eval(node).flatMap(s => Try {s.toDouble}.toOption)

    // With no numbers the result is empty, not "0.0".
    if(doubles.isEmpty) Set()
    else Set(doubles.foldLeft(0D)((left, right) => left + right).toString)
  }
}
