package com.daldatix.commands.connectors.messages

import com.daldatix.commands.connectors.ConnectorProtocol

/**
 * A connector's status; some statuses live in other files of this package.
 */
trait ConnectorStatus {
  def protocol: ConnectorProtocol
}

final case class Connected(protocol: ConnectorProtocol, availableConnections: Int, busyConnections: Int) extends ConnectorStatus

final case class Disconnected(protocol: ConnectorProtocol) extends ConnectorStatus

final case class Disconnecting(protocol: ConnectorProtocol) extends ConnectorStatus
