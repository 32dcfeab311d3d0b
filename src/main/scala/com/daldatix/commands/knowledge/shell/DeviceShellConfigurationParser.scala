package com.daldatix.commands.knowledge.shell

import com.daldatix.utils.common.yaml.YamlParser

import scala.util.Try

/**
 * Mixing in the format puts its implicit readers in scope for convertTo.
 */
object DeviceShellConfigurationParser extends DeviceShellConfigurationFormat {

  import net.jcazevedo.moultingyaml._

  private val parser = new YamlParser()

  //================================================================================================================
  // Public API

  /**
    * Parses shell configuration YAML representation into the corresponding instance of the [[DeviceShellConfiguration]]
    * Fails with [[DeviceShellConfigurationParserException]] if validation fails.
    *
    * @param rawYaml YAML representation of a shell configuration
    * @return [[DeviceShellConfiguration]] matching the provided YAML.
    */
  def readShellConfigurationYaml(rawYaml: String): Try[DeviceShellConfiguration] =
    // Try.map catches exceptions thrown by convertTo, so validation errors and MatchErrors come
    // back as Failure, not thrown.
    parser.parse(rawYaml)
          .map(_.convertTo[DeviceShellConfiguration])

  //=================================================================================================================
  // Implementation

  final class DeviceShellConfigurationParserException(message: String) extends Exception(message)

}
