/*
 * Instruction carrying a device shell configuration for a connector to apply.
 */
package com.daldatix.commands.connectors.messages

import com.daldatix.commands.knowledge.shell.DeviceShellConfiguration

final case class Configure(shellConfiguration: DeviceShellConfiguration) extends ConnectorInstruction
