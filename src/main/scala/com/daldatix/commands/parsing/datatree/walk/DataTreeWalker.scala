package com.daldatix.commands.parsing.datatree.walk

import com.daldatix.commands.parsing.datatree.{Row, RowKey, RowSet}
import com.daldatix.commands.parsing.datatree.walk.DataTreeWalker.RowBlock

class DataTreeWalker[Node](childExtractor: ChildExtractor[Node]) {
  /**
    * Walks the data tree starting from the given node.
    *
    * @param node starting node
    * @param context context defining what to search in the node.
    * @return rows from the node.
    */
  def walk(node: Node, context: NodeContext[Node]): RowSet = {

    ////////
    // starting with just this context
    ////////

    // get row per each operator
    val setPerCurrentContextOperator = applyOperators(node, context.rowKeyToOperator)

    // make a cartesian product on all values we got (to have known keys with all combinations of unknown key values)
    val currentContextResult = setPerCurrentContextOperator.
      foldLeft(DataTreeWalker.EMPTY_ROW_SET)(cartesianProductOfRowSets)

    ////////
    // now, walk children
    ////////

    // walk each child set and merge their results
    val childContextsResults = walkChildren(node, context.childrenPathToContext)

    // make a cartesian product of all children plus current context result
    val allBlocks = childContextsResults + Set(currentContextResult)
    // Blocks are folded in Set order, so when two contexts give the same key, which value is kept
    // is not fixed. A path with no non-empty child adds an empty block, which empties the whole
    // result.
    val cartesianProduct = allBlocks.foldLeft(DataTreeWalker.EMPTY_ROW_BLOCK)(cartesianProductOfRowBlocks)

    // return results
    cartesianProduct.flatten
  }

  /**
    * Apply the node operators on the node to extract the required row keys.
    */
  private def applyOperators(node: Node, rowKeyToOperator: Map[RowKey, DataTreeWalkOperator[Node]]): RowBlock = {
    // An operator returning no values gives an empty row set, which empties this node's result.
    rowKeyToOperator.
      map{ case (key, op) =>
        // apply operator and create row for each value
        op.eval(node).
          map(x => Map(key -> x))
      }.
      toSet
  }

  /**
    * Walk all children and get their result sets.
    */
  private def walkChildren(node: Node, childrenPathToContext: Map[String, NodeContext[Node]]): Set[RowBlock] = {
    // Identical blocks from different paths collapse in toSet and enter the product only once.
    childrenPathToContext.
      map { case (childrenPath, childContext) =>
        childExtractor.
          extract(node, childrenPath).
          map(walk(_, childContext)).
          filter(_.nonEmpty)
      }.
      toSet
  }

  /**
    * Calculate the cartesian product of merging row blocks.
    *
    * Cartesian product means the continual all combinations of row block B on each row set in A.
    */
  private def cartesianProductOfRowBlocks(blockA: RowBlock, blockB: RowBlock): RowBlock = cartesianProduct(blockA, blockB, cartesianProductOfRowSets)

  /**
    * Calculate the cartesian product of merging row sets.
    *
    * Cartesian product means the continual all combinations of row set B on each row in A.
    */
  private def cartesianProductOfRowSets(setA: RowSet, setB: RowSet): RowSet = cartesianProduct[Row](setA, setB, _ ++ _)

  /**
    * Calculates the cartesian product of merging sets of type A using the given mergePairMethod.
    *
    * @tparam A The type of the set items (row, row set, etc).
    */
  private def cartesianProduct[A](setA: Set[A], setB: Set[A], mergePairMethod: (A, A) => A): Set[A] = {
    // If either set is empty, the product is empty; otherwise sizes multiply, e.g. 2 rows by 3
    // rows give 6.
    setA.flatMap(a => setB.map(b => mergePairMethod(a, b)))
  }

}

object DataTreeWalker {
  private type RowBlock = Set[RowSet]

  private val EMPTY_ROW: Row = Map()
  /**
   * Set(EMPTY_ROW) is the identity of the product; starting the fold from an empty set would wipe
   * out every result.
   */
  private val EMPTY_ROW_SET: RowSet = Set(EMPTY_ROW)
  private val EMPTY_ROW_BLOCK = Set(EMPTY_ROW_SET)
}
