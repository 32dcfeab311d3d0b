/*
 * Reads YAML mappings into DeviceShellConfiguration objects and their nested PrivilegedModeConfig
 * through moultingyaml readers. DeviceShellConfigurationReader takes a name, a requires mapping
 * and a privileged-mode value, and hands that last value to PrivilegedModeConfigReader through
 * convertTo. Empty strings are rejected with DeviceShellConfigurationParserException through
 * validate. Input of the wrong shape fails with MatchError instead. Each configuration also gets
 * the end-of-text character as a one-character string.
 */
package com.daldatix.commands.knowledge.shell

import java.util.regex.Pattern

import net.jcazevedo.moultingyaml.{BasicFormats, YamlObject, YamlReader, YamlString, YamlValue}

import com.daldatix.ssh.utils.PrivilegedModeConfig

trait DeviceShellConfigurationFormat extends BasicFormats {

  import com.daldatix.commands.knowledge.shell.DeviceShellConfigurationParser.DeviceShellConfigurationParserException

  /**
   * Passed to every DeviceShellConfiguration as a one-character string (ASCII end-of-text).
   */
  private val END_OF_TEXT: Char = 3

  /**
   * Declared implicit so that the convertTo call in DeviceShellConfigurationReader finds this
   * reader.
   */
  implicit object PrivilegedModeConfigReader extends YamlReader[PrivilegedModeConfig] {

    override def read(yaml: YamlValue): PrivilegedModeConfig = {

      // The Seq pattern binds the four values in the order their keys are listed here.
      yaml.asYamlObject.getFields(
        YamlString("command"),
        YamlString("prompt-regex"),
        YamlString("access-request-regex"),
        YamlString("access-deny-regex")) match {
        // A missing field or a non-string value matches no case and throws MatchError.
        case Seq(YamlString(command), YamlString(prompt), YamlString(passRequest), YamlString(passDeny)) =>

          // Empty values are rejected before Pattern.compile, which throws PatternSyntaxException
          // on invalid regex text.
          validate(command.nonEmpty, "privileged command must be non empty")
          validate(prompt.nonEmpty, "privileged prompt regex must be non empty")
          validate(passRequest.nonEmpty, "privileged access request must be non empty")
          validate(passDeny.nonEmpty, "privileged access deny must be non empty")

          // The regexes are compiled once here, so a configuration never recompiles them.
          new PrivilegedModeConfig(
            command,
            Pattern.compile(prompt),
            Pattern.compile(passRequest),
            Pattern.compile(passDeny)
          )
      }
    }
  }

  implicit object DeviceShellConfigurationReader extends YamlReader[DeviceShellConfiguration] {

    override def read(yaml: YamlValue): DeviceShellConfiguration = {

      yaml.asYamlObject.getFields(
        YamlString("name"),
        YamlString("requires"),
        YamlString("privileged-mode")) match {
        // Privileged-mode is matched as any YAML value; convertTo below applies
        // PrivilegedModeConfigReader.
        case Seq(YamlString(name), YamlObject(requires), privilegedModeConfig) =>

          validate(name.nonEmpty, "shell configuration name must be non empty")
          // Each pair of the YAML mapping becomes a String pair, so requires {os: ios} yields
          // Map("os" -> "ios").
          val requirements =
            requires.map { requirement =>
              // A non-string key or value throws MatchError here.
              val (YamlString(key), YamlString(value)) = requirement
              validate(key.nonEmpty, "requirement key must be non empty")
              validate(value.nonEmpty, "requirement value must be non empty")
              key -> value
            }

          // The name and every requirement are checked before the privileged-mode conversion, so
          // an empty name is reported before any privileged-mode error.
          new DeviceShellConfiguration(
            name,
            requirements,
            formatChar(END_OF_TEXT),
            privilegedModeConfig.convertTo[PrivilegedModeConfig]
          )
      }
    }
  }

  private def formatChar(c: Char): String = new String(Array(c))

  /**
   * The first failing check ends the read, and its message names the offending field.
   */
  private def validate(condition: Boolean, message: String): Unit =
    if (!condition)
      throw new DeviceShellConfigurationParserException(message)
}
