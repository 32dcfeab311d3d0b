/*
 * Models a connection attempt's outcome for a protocol as one of two sealed cases: established
 * with a Connected status, or failed with a reason.
 */
package com.daldatix.commands.connectors.messages

import com.daldatix.commands.connectors.ConnectorProtocol

sealed trait ConnectionAttempt {
  def protocol: ConnectorProtocol
}
final case class ConnectionEstablished(override val protocol: ConnectorProtocol, status: Connected) extends ConnectionAttempt
/**
 * The cause defaults to None, so a failure can carry only a reason when no exception is at hand.
 */
final case class ConnectionFailed(override val protocol: ConnectorProtocol, reason: String, cause: Option[Throwable] = None) extends ConnectionAttempt
