package com.daldatix.commands.connectors

import com.daldatix.commands.connectors.messages.ConnectionFailed

/**
 * The result of [[ConnectorsStarter.start]].
 * Contains the [[SuccessfulConnection]]-s and [[ConnectionFailed]]-s.
 */
final case class ConnectorsStarted(succeeded: Map[ConnectorProtocol, SuccessfulConnection], failed: Map[ConnectorProtocol, ConnectionFailed])
