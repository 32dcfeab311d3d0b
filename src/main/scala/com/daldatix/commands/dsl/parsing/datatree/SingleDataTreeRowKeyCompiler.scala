/*
 * Compiles any YAML value into a one-entry map under a fixed row key.
 */
package com.daldatix.commands.dsl.parsing.datatree
import com.daldatix.commands.parsing.datatree.RowKey
import net.jcazevedo.moultingyaml.YamlValue

import scala.util.{Success, Try}

class SingleDataTreeRowKeyCompiler(key: RowKey) extends DataTreeRowKeyCompiler {
  /**
   * Never fails: the whole YAML value, whatever its shape, is mapped to the constructor's key.
   */
  override def compile(yaml: YamlValue): Try[Map[RowKey, YamlValue]] = Success(Map(key -> yaml))
}
