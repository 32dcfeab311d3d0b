package com.daldatix.commands.execution

import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.commands.{CollectorCommand, CommandFailure}

/**
  * Defines the result messages of executing a command on a specific device
  *
  * @param command     The command that was executed
  */
sealed trait CollectionCommandResultMessage {
  def device: DeviceInfo
  def command: CollectorCommand
}

/**
 * Every result carries the device and command, so a receiver matching on either subtype still
 * knows which pair it concerns.
 */
case class CollectionCommandSuccess(device: DeviceInfo, command: CollectorCommand, commandResult: CommandExecutionResult) extends CollectionCommandResultMessage

case class CollectionCommandFailure(device: DeviceInfo, command: CollectorCommand, failure: CommandFailure) extends CollectionCommandResultMessage
