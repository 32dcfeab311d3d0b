package com.daldatix.commands.dsl.parsing.datatree

import com.daldatix.commands.parsing.datatree.RowKey
import com.daldatix.utils.common.TryHelper
import net.jcazevedo.moultingyaml.{YamlObject, YamlString, YamlValue}

import scala.util.{Failure, Success, Try}

/**
  * Represents a compiler of a single row in the data tree DSL.
  */
trait DataTreeRowKeyCompiler {
  /**
    * Requests that the compiler compiles the given YAML node into a map of row keys and unprocessed operator YAMLs.
    */
  def compile(yaml: YamlValue): Try[Map[RowKey, YamlValue]]
}

/**
  * Parses out YAMLs of structure
  *
  * {{{
  * VALUE_1: op_yaml
  * VALUE_2: op_yaml
  * }}}
  *
  * @param toRowKey Translates a string ("VALUE_1" etc. in the example above) into the appropriate row key.
  */
class MultipleDataTreeRowKeyCompiler(toRowKey: (String) => RowKey) extends DataTreeRowKeyCompiler {
  import TryHelper._

  /**
   * Each string key becomes a row key through toRowKey. A single non-string key fails the whole
   * section, and so does a section that isn't a key/value mapping.
   */
  override def compile(yaml: YamlValue): Try[Map[RowKey, YamlValue]] = {
    yaml match {
      case YamlObject(operatorsYaml) =>
        operatorsYaml.map {
          case (YamlString(operatorValue), operatorYaml) => Success(toRowKey(operatorValue) -> operatorYaml)
          case x => Failure(new Exception(s"The following operator entry doesn't have a string key: ${x._1} -> ${x._2}"))
        }.flattenAttempts().map(_.toMap)
      case _ => Failure(new Exception(s"Operators not in in a key/value format"))
    }
  }
}
