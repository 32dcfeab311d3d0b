package com.daldatix.commands.parsing.datatree

import com.daldatix.commands.parsing.datatree.transformer.DataTreeRowTransformer
import com.daldatix.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.commands.parsing.datatree.walk.{DataTreeWalker, NodeContext}
import com.daldatix.utils.common.TryHelper._

import scala.util.{Failure, Try}

/**
  * An object that takes a walker and a transformer and returns rows after a parsing operation.
  *
  * @tparam Node The type of node that the walker walks on
  */
class RowsParser[Node](walker: DataTreeWalker[Node], transformer: DataTreeRowTransformer) {

  /**
    * Given a root node and transformation logic, returns the rows that result from the parsing operation.
    *
    * @param node the root node to parse.
    * @param context The context that guides the walking process
    * @param transformationMap The transformation map that guides the transformation process, applied to each row.
    * @param dynamicVariables The dynamic variables to attach to each record.
    * @param time time to use for creating rows
    * @return try to return process rows or a failure.
    */
  def parse(node: Node, context: NodeContext[Node], transformationMap: RowTransformationMap, dynamicVariables: Map[String, String], time: Long): Try[RowSet] = {
    // The walker returns a set, so identical rows are already merged here.
    val rows: Set[Row] = walker.walk(node, context)

    val rowFormatDynamicVars = dynamicVariables.map { case (key, value) =>
      (DynamicVariableKey(key) : RowKey) -> value
    }

    // A dynamic variable whose key matches a row key fails that row instead of being silently
    // overridden by the row's value.
    val transformationAttempts = rows map { row =>
      val duplicatesDynamicVars = rowFormatDynamicVars.keySet & row.keySet
      if (duplicatesDynamicVars.isEmpty) {
        transformer.transform(rowFormatDynamicVars ++ row, transformationMap, time)
      } else {
        Failure(new Exception(s"Duplicate dynamic variable names: ${duplicatesDynamicVars.mkString(", ")}"))
      }
    }

    // The results also form a set, so rows that transform to identical results collapse into one.
    transformationAttempts.flattenAttempts
  }
}
