package com.daldatix.commands.parsing.datatree.walk

import com.daldatix.commands.parsing.datatree.RowKey

/**
  * Defines what to extract from a node and its children.
  *
  * @param rowKeyToOperator operator per row key
  * @param childrenPathToContext context per children path (relative to the node)
  * @tparam A node type
  */
case class NodeContext[A](rowKeyToOperator: Map[RowKey, DataTreeWalkOperator[A]],
                          childrenPathToContext: Map[String, NodeContext[A]]) {

  /**
    * @return all row keys in the node context (recursively)
    */
  def allKeys: Set[RowKey] = {
    // Keys from nested contexts are merged, so a key used in several contexts appears once.
    rowKeyToOperator.keySet ++ childrenPathToContext.values.flatMap(_.allKeys)
  }
}
