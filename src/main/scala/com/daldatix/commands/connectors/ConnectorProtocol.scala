/*
 * Declares the one member each connector protocol must supply: its name.
 */
package com.daldatix.commands.connectors

trait ConnectorProtocol {
  def name: String
}
