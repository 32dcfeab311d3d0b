/*
 * Wraps a single command string as a remote operation bound to the SSH connector protocol.
 */
package com.daldatix.commands.remote

import com.daldatix.commands.connectors.ConnectorProtocol
import com.daldatix.commands.connectors.ssh.SshActor.SshProtocol
import com.typesafe.scalalogging.StrictLogging

case class SshOperation(command:String) extends RemoteOperation with StrictLogging {
  override def protocol: ConnectorProtocol = SshProtocol
  /**
   * The only required tag is the protocol's name mapped to "true".
   */
  override def requiredTags: Map[String, String] = Map(protocol.name -> "true")
  override def toString() = s"SshOperation('$command')"
}
