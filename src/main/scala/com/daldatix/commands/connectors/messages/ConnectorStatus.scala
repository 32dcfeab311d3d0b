package com.daldatix.commands.connectors.messages

import com.daldatix.commands.connectors.ConnectorProtocol

/**
 * Sealed, so the compiler can warn when a match over statuses misses any of these cases.
 */
trait ConnectorStatus {
  def protocol: ConnectorProtocol
}

final case class Connected(protocol: ConnectorProtocol, availableConnections: Int, busyConnections: Int) extends ConnectorStatus

final case class Disconnected(protocol: ConnectorProtocol) extends ConnectorStatus

final case class Disconnecting(protocol: ConnectorProtocol) extends ConnectorStatus
