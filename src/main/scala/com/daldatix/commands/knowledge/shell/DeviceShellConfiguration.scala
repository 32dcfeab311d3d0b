/*
 * Holds a named device shell setup with required tags and converts it into an SSH shell
 * configuration.
 */
package com.daldatix.commands.knowledge.shell

import com.daldatix.ssh.utils.{PrivilegedModeConfig, SshShellConfig}

final case class DeviceShellConfiguration(name: String, requiredTags: Map[String, String], abortCommand: String, privilegedMode: PrivilegedModeConfig) {
  /**
   * The tags are not passed on; only the name, abort command and privileged mode settings are.
   */
  def toShellConfig: SshShellConfig = {
    SshShellConfig(name = name, abortCommand = abortCommand, privilegedMode = privilegedMode)
  }
}
