/*
 * Defines the messages a connector receives: connecting with protocol-specific details, running a
 * remote operation, disconnecting and asking for its status.
 */
package com.daldatix.commands.connectors.messages

import com.daldatix.commands.remote.RemoteOperation
import com.daldatix.commands.connectors.ConnectorProtocol

/**
 * An instruction to a connector; some live in other files of this package.
 */
trait ConnectorInstruction

final case class Connect(host: String, hostNickname: String, details: ConnectionDetails) extends ConnectorInstruction

/**
 * Each implementation names the protocol its connection uses.
 */
trait ConnectionDetails {
  def protocol: ConnectorProtocol
}

/**
 * Carries a remote operation with its command name and two string-keyed maps, passed along as
 * given.
 */
final case class Execute(operation: RemoteOperation, commandName: String, dynamicVariables: Map[String, String], tags: Map[String, String]) extends ConnectorInstruction

case object Disconnect extends ConnectorInstruction

object GetStatus extends ConnectorInstruction
