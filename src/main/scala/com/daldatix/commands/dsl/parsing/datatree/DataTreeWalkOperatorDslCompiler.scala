package com.daldatix.commands.dsl.parsing.datatree

import com.daldatix.commands.parsing.datatree.walk.{DataTreeConstantWalkOperator, DataTreeWalkOperator}
import com.daldatix.utils.common.StringHelper
import net.jcazevedo.moultingyaml.{YamlObject, YamlString, YamlValue}

import scala.util.{Failure, Try}

/**
  * A compiler from yaml to a [[com.daldatix.commands.parsing.datatree.walk.DataTreeWalkOperator]]
  *
  * @tparam A the type of values in the [[com.daldatix.commands.parsing.datatree.DataTree]] being walked on.
  */
trait DataTreeWalkOperatorDslCompiler[A] {
  /**
   * Returns a Failure rather than throwing for malformed yaml. The vars are substitution values
   * passed down to nested compilers.
   */
  def compile(yaml: YamlValue, vars: Map[String, String]): Try[DataTreeWalkOperator[A]]
}

/**
  * A [[com.daldatix.commands.dsl.parsing.datatree.DataTreeWalkOperatorDslCompiler]] that compiles yaml objects with a single key/value entry.
  *
  * @param keyToCompiler a mapping of keys to compilers. If the single key is found in this mapping, its corresponding
  *                      [[com.daldatix.commands.dsl.parsing.datatree.DataTreeWalkOperatorDslCompiler]] is used to compile the value.
  * @tparam A the type of values in the [[com.daldatix.commands.parsing.datatree.DataTree]] being walked on.
  */
class KeyValueWalkOperatorDslCompiler[A](keyToCompiler: Map[String, DataTreeWalkOperatorDslCompiler[A]]) extends DataTreeWalkOperatorDslCompiler[A] {
  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[DataTreeWalkOperator[A]] = {
    yaml match {
      // The single key picks the compiler. Its value and the same vars are handed to that compiler
      // unchanged.
      case YamlObject(fields) if fields.size == 1 => // This is the only valid option

        val (key, value) = fields.head

        key match {
          case YamlString(op) =>
            keyToCompiler.get(op) match {
              case Some(compiler) =>
                compiler.compile(value, vars)
              case _ =>
                Failure(new Exception(s"Unknown operator: $op"))
            }
          case _ =>
            Failure(new Exception(s"The following operator entry doesn't have a string key: $key -> $value"))
        }
      // Reached for an object with any field count other than one, including an empty object.
      case YamlObject(fields) =>
        Failure(new Exception(s"More than one key/value found in the operator section: $fields"))
      case _ =>
        Failure(new Exception(s"Operator section isn't in a key/value format: $yaml"))
    }
  }
}

/**
  * A [[com.daldatix.commands.dsl.parsing.datatree.DataTreeWalkOperatorDslCompiler]] that creates a
  * [[com.daldatix.commands.parsing.datatree.walk.DataTreeConstantWalkOperator]].
  */
class ConstantWalkOperatorDslCompiler[A] extends DataTreeWalkOperatorDslCompiler[A] {
  /**
    * @return a [[com.daldatix.commands.parsing.datatree.walk.DataTreeConstantWalkOperator]] that contains the relevant
    *         string from the yaml expression.
    */
  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[DataTreeConstantWalkOperator[A]] = yaml match {
    // Emptiness is checked on the raw string before vars are substituted, so formatting errors
    // only arise for non-empty strings.
    case YamlString(s) if s.nonEmpty => // This is the only valid case. Just return the value as is, and make sure it's formatted
      StringHelper.format(s, vars).map(DataTreeConstantWalkOperator(_))
    case YamlString(s) => // Empty constant string
      Failure(new Exception("The argument of the constant-operator is an empty string"))
    // Numbers, booleans, nulls and nested structures are rejected, not converted to text.
    case v => // Something other than a string
      Failure(new Exception(s"The argument of the operator isn't a string: $v"))
  }
}

object ConstantWalkOperatorDslCompiler {
  val KEYWORD = "_constant"
}
