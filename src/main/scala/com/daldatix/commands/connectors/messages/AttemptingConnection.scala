/*
 * A ConnectorStatus holding one ConnectorProtocol; two instances are equal when their protocols
 * are equal.
 */
package com.daldatix.commands.connectors.messages

import com.daldatix.commands.connectors.ConnectorProtocol

final case class AttemptingConnection(protocol: ConnectorProtocol) extends ConnectorStatus
