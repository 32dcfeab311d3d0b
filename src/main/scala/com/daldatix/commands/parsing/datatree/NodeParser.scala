package com.daldatix.commands.parsing.datatree

import scala.reflect.runtime.universe._
import scala.util.Try

/**
 * Used to parse raw input to a tree structure that is used by [[com.daldatix.commands.parsing.datatree.walk.DataTreeWalker]]
 * and [[RowsParser]].
 *
 * @tparam Raw  The type of raw input.
 * @tparam Node The type of tree node.
 */
trait NodeParser[Raw, Node] {
  def parse(rawNode: Raw): Try[Node]
}

/**
 * A no-op parser. Just returns the raw input which is already a tree node.
 *
 * @tparam A The type of tree-node which serves as the raw input and as the output.
 */
class NoopNodeParser[A: TypeTag] extends NodeParser[A, A] {
  /**
   * Nothing here can throw, so this always returns Success holding the same input, even
   * Success(null) for a null input.
   */
  override def parse(rawNode: A): Try[A] = Try(rawNode)
}
