/*
 * Compiles a YAML definition into a NodeContext in two stages. The raw-operators compiler first
 * splits the YAML into a RawOperatorsNode, then toContext compiles each current entry with the
 * walk-operator compiler and recurses into each nested group. Both stages get the same vars map,
 * and compile returns the first Failure met by the Try for-comprehension.
 */
package com.daldatix.commands.dsl.parsing.datatree

import com.daldatix.commands.parsing.datatree.walk.NodeContext
import com.daldatix.utils.common.TryHelper._
import net.jcazevedo.moultingyaml._

import scala.util.Try

/**
  * Builds a [[NodeContext]] instance around nodes of type [[A]]
  */
class NodeContextDslCompiler[A] private[datatree](operatorCompiler: DataTreeWalkOperatorDslCompiler[A],
                                                  rawOperatorsCompiler: DataTreeRawOperatorsDslCompiler) {

  /**
   * Auxiliary constructor that supplies a new DataTreeRawOperatorsDslCompiler, so callers only
   * provide the operator compiler.
   */
  def this(operatorCompiler: DataTreeWalkOperatorDslCompiler[A]) = this(operatorCompiler, DataTreeRawOperatorsDslCompiler())

  def compile(yaml: YamlValue, vars: Map[String, String]): Try[NodeContext[A]] = {
    for {
      rawOperators <- rawOperatorsCompiler.compile(yaml, vars)
      context <- toContext(rawOperators, vars)
    } yield context
  }

  /**
   * Recursion ends at raw nodes whose nested map is empty. Each nested group becomes a child
   * NodeContext keyed by its group path.
   */
  private def toContext(rawOperators: RawOperatorsNode, vars: Map[String, String]): Try[NodeContext[A]] = {

    val currentOperatorsAttempt = rawOperators.current.map {
      case (key, yaml) => operatorCompiler.compile(yaml, vars).map(operator => key -> operator)
    }.flattenAttempts

    val nestedContextAttempt = rawOperators.nested.map {
      case (groupPath, nestedRawOperators) => toContext(nestedRawOperators, vars).map(context => groupPath -> context)
    }.flattenAttempts

    // Current operators are checked before nested contexts, so if both fail, the failure from
    // current operators is the one returned.
    for {
      current <- currentOperatorsAttempt
      nested <- nestedContextAttempt
    } yield new NodeContext[A](current.toMap, nested.toMap)
  }
}
