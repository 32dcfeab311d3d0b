/*
 * Parses raw DSL text as YAML with moultingyaml, turning non-fatal parse errors into a Failure
 * that keeps the original cause.
 */
package com.daldatix.commands.dsl

import net.jcazevedo.moultingyaml.YamlValue

import scala.util.{Failure, Success, Try}
import scala.util.control.NonFatal

class YamlParser {

  import net.jcazevedo.moultingyaml._

  def parse(rawYaml: String): Try[YamlValue] = {
    try {
      Success(rawYaml.parseYaml)
    } catch {
      case NonFatal(e) => Failure(new Exception("Failed to parse DSL as YAML", e))
    }
  }
}
