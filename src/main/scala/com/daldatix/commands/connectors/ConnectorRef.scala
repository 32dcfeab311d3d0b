/*
 * Gives a typed front for a connector actor: each method builds a message from the messages
 * package and passes it to withResponse, whose Future takes the reply type named in that method's
 * signature.
 */
package com.daldatix.commands.connectors

import akka.actor.ActorRef
import com.daldatix.commands.connectors.messages._
import com.daldatix.commands.knowledge.shell.DeviceShellConfiguration
import com.daldatix.commands.remote.RemoteOperation
import com.daldatix.utils.common.akka.CustomActorRef

import scala.concurrent.Future

/**
 * The protocol is kept only as a public value; no method here reads it.
 */
class ConnectorRef(val protocol: ConnectorProtocol, protected val delegate: ActorRef) extends CustomActorRef {

  def connect(host: String, hostNickname: String, details: ConnectionDetails): Future[ConnectionAttempt] = withResponse(Connect(host, hostNickname, details))

  def disconnect(): Future[Disconnected] = withResponse(Disconnect)

  /**
   * Packs its four arguments into an Execute, so both overloads send the same message through one
   * path.
   */
  def execute(operation: RemoteOperation, commandName: String, dynamicVariables: Map[String, String], tags: Map[String, String]): Future[ConnectorExecutionResult] =
    execute(Execute(operation, commandName, dynamicVariables, tags))

  def execute(operation: Execute): Future[ConnectorExecutionResult] = withResponse(operation)

  /**
   * GetStatus and Disconnect are sent as bare values with no arguments.
   */
  def getStatus(): Future[ConnectorStatus] = withResponse(GetStatus)

  def configure(shellConfiguration: DeviceShellConfiguration): Future[ConnectorConfigureResult] = withResponse(Configure(shellConfiguration))
}
