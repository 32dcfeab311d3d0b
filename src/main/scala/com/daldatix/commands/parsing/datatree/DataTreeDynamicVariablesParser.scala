/*
 * Runs the rows parser over a node with the definition's walk and transformation maps, then
 * gathers, for each dynamic variable name, the set of values found across all resulting rows; with
 * no definition it returns an empty map.
 */
package com.daldatix.commands.parsing.datatree

import com.daldatix.commands.dsl.parsing.datatree.core.DataTreeDynamicVariablesDefinition
import com.daldatix.commands.parsing.datatree.walk.NodeContext

import scala.util.{Success, Try}

class DataTreeDynamicVariablesParser[Node](rowsParser: RowsParser[Node], definition: Option[DataTreeDynamicVariablesDefinition[Node]]){

  def parse(node: Node, time: Long, dynamicVariables: Map[String, String]) : Try[Map[String, Set[String]]] = definition match{
    case Some(d) => rowsParser.parse(node, NodeContext[Node](d.walkMap, Map()), d.transformationMap, dynamicVariables, time)
      .map(collectDynamicVariables)
    case None => Success(Map())
  }

  def parsedVariablesKeys: Set[String] = definition.map(_.allKeys
    .collect{case DynamicVariableKey(name) => name})
    .getOrElse(Set[String]())

  private def collectDynamicVariables(rows: RowSet) : Map[String, Set[String]] = {
    // Keeps only the dynamic-variable entries of each row and drops every other key kind, so rows
    // {a->1, tag} and {a->2} give a -> Set(1, 2).
    val dynamicVarsMaps: Set[Map[String, String]] = rows.map(_.collect{case (DynamicVariableKey(name), value) => name -> value})
    // Flatten all rows' variable pairs and gather the values per variable name
    dynamicVarsMaps.foldLeft(List[(String, String)]())((m, r) => r.toList ::: m)
      .groupBy(_._1).mapValues(_.map(_._2).toSet)
  }

}
