/*
 * Groups an id, an address and a name that describe one connection source.
 */
package com.daldatix.commands.connectors.ssh

case class ConnectionSource(id: String, address: String, name: String)
