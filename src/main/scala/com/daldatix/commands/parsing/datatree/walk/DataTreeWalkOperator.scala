package com.daldatix.commands.parsing.datatree.walk

/**
  * A method returning values from a node.
  *
  * @tparam A node type
  */
trait DataTreeWalkOperator[A] {
  /**
    *
    * @param node a node
    * @return values from the node
    */
  def eval(node: A): Set[String]
}

/**
  * A special case operator returning constant values.
  *
  * @param values constant values
  * @tparam A node type
  */
case class DataTreeConstantWalkOperator[A](values: Set[String]) extends DataTreeWalkOperator[A] {
  override def eval(node: A): Set[String] = values
}

object DataTreeConstantWalkOperator {
  /**
   * Duplicate values collapse; with no values, eval returns an empty set, so that context yields
   * no rows.
   */
  def apply[A](values: String*): DataTreeConstantWalkOperator[A] = DataTreeConstantWalkOperator[A](values.toSet)
}
