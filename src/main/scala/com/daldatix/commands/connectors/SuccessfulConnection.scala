/*
 * Immutable value pairing a connector reference with a maximum connection count; equality compares
 * both fields.
 */
package com.daldatix.commands.connectors

final case class SuccessfulConnection(connector: ConnectorRef, maxConnections: Int)
