/*
 * Connects a host over the requested protocols and splits the outcome into live connections and
 * failures. SSH, HTTP and copy connectors are built whatever was requested, and the host's stored
 * credentials are grouped by protocol. Each requested protocol that has both a connector and
 * details connects in parallel. After every attempt completes, `handleFailures` stops connectors
 * that are unrequested, lack details or failed, and adds a reason for each protocol that could not
 * be tried.
 */
package com.daldatix.commands.connectors

import akka.actor.ActorRefFactory
import com.daldatix.commands.CredentialsManager
import com.daldatix.commands.connectors.ConnectorsStarter.ConnectionAttempts
import com.daldatix.commands.connectors.copy.CopyActor.CopyProtocol
import com.daldatix.commands.connectors.http.HttpActor.HttpProtocol
import com.daldatix.commands.connectors.messages.{Connected, ConnectionAttempt, ConnectionDetails, ConnectionEstablished, ConnectionFailed}
import com.daldatix.commands.connectors.ssh.SshActor.SshProtocol

import scala.concurrent.{ExecutionContext, Future}

class ConnectorsStarter(credentialsManager: CredentialsManager, connectorsFactory: ConnectorsFactory) {

  def start(host: String, hostNickname: String, protocols: Set[ConnectorProtocol], parameters: ConnectorsConfigurationParameters, context: ActorRefFactory): Future[ConnectorsStarted] = {
    implicit val ec: ExecutionContext = context.dispatcher

    val connectors = connectorsFactory.create(parameters, context, Set(SshProtocol, HttpProtocol, CopyProtocol), overrideSSHTimeout = true)
    // Only the first details entry per protocol is kept.
    val protocolToDetails = credentialsManager.getDetails(host).groupBy(_.protocol).mapValues(_.head)

    for {
      connectionAttempts <- connect(protocols, host, hostNickname, connectors, protocolToDetails)
    } yield {
      // Only attempts that produced a `Connected` count as successes; other non-failure outcomes
      // land in neither map.
      val succeeded = connectionAttempts.attempts.collect {
        case ConnectionEstablished(protocol, Connected(_, maxConnections, _)) => protocol ->
          SuccessfulConnection(connectors(protocol), maxConnections)
      }.toMap

      val failed = handleFailures(protocols, connectors, protocolToDetails, connectionAttempts.attempts)

      ConnectorsStarted(succeeded, failed)
    }
  }

  private def connect(protocols: Set[ConnectorProtocol], host: String, hostNickname: String, connectors: Map[ConnectorProtocol, ConnectorRef], protocolToDetails: Map[ConnectorProtocol, ConnectionDetails])
                     (implicit ec: ExecutionContext): Future[ConnectionAttempts] = {
    // Protocols lacking a connector or details are skipped here and reported by `handleFailures`
    // instead. Turning a failed future into a `ConnectionFailed` keeps `Future.sequence` from
    // failing as a whole.
    val futureAttempts = for {
      protocol <- protocols
      connector <- connectors.get(protocol)
      details <- protocolToDetails.get(protocol)
    } yield connector.connect(host, hostNickname, details) recover { case e => ConnectionFailed(protocol, "Future ask failed", Some(e)) }
    Future
      .sequence(futureAttempts)
      .map(ConnectionAttempts)
  }

  private def handleFailures(protocols: Set[ConnectorProtocol], connectors: Map[ConnectorProtocol, ConnectorRef], protocolToDetails: Map[ConnectorProtocol, ConnectionDetails], connectionAttempts: Iterable[ConnectionAttempt]): Map[ConnectorProtocol, ConnectionFailed] = {
    // stop redundant connectors
    connectors.filterKeys(!protocols.contains(_)).values.foreach(_.stop())
    // A connector that is both unrequested and without details gets `stop()` twice.
    connectors.filterKeys(!protocolToDetails.keySet.contains(_)).values.foreach(_.stop())

    // create failed results
    val protocolsWithoutConnector = protocols.filterNot(connectors.contains)
      .map(protocol => protocol -> ConnectionFailed(protocol, "No connector available")).toMap
    val protocolsWithoutDetails = protocols.filterNot(protocolToDetails.contains)
      .map(protocol => protocol -> ConnectionFailed(protocol, "No connection details found")).toMap
    val failedConnections = connectionAttempts.collect {
      case cf: ConnectionFailed =>
        // The connector of a failed attempt is stopped so it does not stay idle.
        connectors(cf.protocol).stop()
        cf.protocol -> cf
    }.toMap

    // Later maps win on shared keys, so a protocol with neither connector nor details reports "No
    // connector available".
    protocolsWithoutDetails ++ protocolsWithoutConnector ++ failedConnections
  }
}

object ConnectorsStarter {
  private final case class ConnectionAttempts(attempts: Iterable[ConnectionAttempt])
}
