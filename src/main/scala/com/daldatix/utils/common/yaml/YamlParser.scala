/*
 * Parses raw YAML text into a YamlValue; non-fatal parser errors come back as a Failure that keeps
 * the original cause.
 */
package com.daldatix.utils.common.yaml

import net.jcazevedo.moultingyaml.{YamlValue, _}

import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

class YamlParser {

  def parse(rawYaml: String): Try[YamlValue] = {
      try {
        Success(rawYaml.parseYaml)
      } catch {
        case NonFatal(e) => Failure(new Exception("Failed to parse DSL as YAML", e))
      }
  }
}
