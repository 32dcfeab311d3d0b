/*
 * Immutable SSH shell settings: a name, an abort command, and a privileged-mode command with
 * prompt, access-request and denial patterns.
 */
package com.daldatix.ssh.utils

import java.util.regex.Pattern

final case class SshShellConfig(name: String, abortCommand: String, privilegedMode: PrivilegedModeConfig)

final case class PrivilegedModeConfig(command: String,
                                      promptRegex: Pattern,
                                      accessRequestRegex: Pattern,
                                      accessDenyRegex: Pattern)
