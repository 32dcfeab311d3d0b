package com.daldatix.ssh.utils

import net.jcazevedo.moultingyaml.{DefaultYamlProtocol, YamlFormat}

/**
 * One setting of the PTY that shell clients ask for: `columns`, `lines`, `width` or `height` (pixels), or a terminal
 * mode of RFC 4254 by its name (`ECHO`, `ICRNL`, ...). A list of them makes the PTY; sshd's defaults fill the rest.
 * For example many lines keep a device's pager from stopping long output.
 */
final case class SshPtyConfiguration(name: String, value: Int)

/**
 * Reads the settings from YAML, a sequence of `{name: lines, value: 1000}` mappings.
 */
object SshPtyConfigurationYamlProtocol extends DefaultYamlProtocol {
  implicit val sshPtyConfigurationFormat: YamlFormat[SshPtyConfiguration] = yamlFormat2(SshPtyConfiguration)
}
