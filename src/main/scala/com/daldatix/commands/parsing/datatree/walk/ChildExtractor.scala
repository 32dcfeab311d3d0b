package com.daldatix.commands.parsing.datatree.walk

/**
  * A method extracting the immediate children of a node.
  *
  * @tparam A node type
  */
trait ChildExtractor[A] {
  /**
    * @param node node
    * @param childrenPath children path
    * @return the set of immediate children of node pointed by the children path
    */
  def extract(node: A, childrenPath: String): Set[A]
}
