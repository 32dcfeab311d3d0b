/*
 * Akka actor that owns one SSH file-copy client and moves it through the states disconnected,
 * connecting, connected and disconnecting, each state being its own Receive. Connect builds a
 * client from the builder and pipes the connect result back to the actor. Every sender waiting on
 * that attempt is answered once the result arrives. While connected, Execute runs copies
 * concurrently up to the configured concurrency level, counted by an atomic counter that future
 * callbacks lower off the actor thread. Disconnect pipes the client's disconnect result back in
 * the same way, and postStop disconnects any client that was built.
 */
package com.daldatix.commands.connectors.copy

import java.net.URI
import java.nio.file.{Path, Paths}
import java.util.concurrent.atomic.AtomicInteger

import akka.actor.{ActorRef, Props}
import akka.pattern._
import com.daldatix.apidata.collector.clients.SshCredentials
import com.daldatix.commands.connectors._
import com.daldatix.commands.connectors.copy.SshFileCopyClient.SshFileCopyClientBuilder
import com.daldatix.commands.connectors.messages._
import com.daldatix.commands.connectors.ssh.SshConfiguration
import com.daldatix.commands.remote.DesignatedCopyOperation
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.logging.DeviceLogging

import scala.concurrent.Future
import scala.concurrent.duration._

class CopyActor(sshConfiguration: SshConfiguration,
                commandsMeasurer: MetricMeasurer,
                sshCopyClientBuilder: SshFileCopyClientBuilder)(implicit val metricMeasurer: MetricMeasurer) extends DaldatixActor with DeviceLogging {

  import CopyActor._
  import SshFileCopyClient._

  /**
   * Stays null until the first Connect, which is why postStop wraps it in Option before
   * disconnecting.
   */
  var copyClient: SshFileCopyClient = _
  /**
   * Atomic because copy futures decrement it from execution-context threads while the actor thread
   * reads and increments it.
   */
  var inUseConnections = new AtomicInteger(0)

  override def postStop() = {
    Option(copyClient).foreach(_.disconnect())

    super.postStop()
  }

  override def receive: Receive = disconnected

  override def initialState(): String = "disconnected"

  def disconnected: Receive = {
    case Connect(host, _, CopyConnectionDetails(sshCredentials)) =>
      deviceLog(host).info("connecting")

      // A fresh client is built for each Connect from the requested host and the configured SSH
      // port.
      copyClient = sshCopyClientBuilder.apply(host, sshConfiguration.sshPort, ec)

      // establishConnection turns a failed connect into CopyClientConnectionFailure, so the
      // connecting state receives a status message rather than a Status.Failure.
      establishConnection(sshCredentials) pipeTo self

      changeState(connecting(Set(sender()), host), "connecting")
      // The in-use count starts at zero for each new connection; copies still running from an
      // older connection lower the count of their own connection.
      inUseConnections = new AtomicInteger(0)
    case e: Execute => sender() ! replyExecutionError(e, s"unable to execute operation while disconnected!")
    case GetStatus | Disconnect => sender() ! Disconnected(CopyProtocol)
    case _ => unhandled("Received a request of unknown type")
  }

  def connecting(replyTo: Set[ActorRef], host: String): Receive = {
    case Connect(connectedHost, _, _) =>
      // A Connect for the same host joins the waiting set, so a single attempt answers every
      // caller.
      if (connectedHost == copyClient.host) {
        changeState(connecting(replyTo + sender(), host), "connecting")
      }
      else {
        sender() ! replyConnectionFailure("already connecting to different host")
      }
    case CopyClientConnected =>
      deviceLog(host).info("successfully connected")

      changeState(connected(host), "connected")

      replyTo foreach { r => r ! replyConnectionEstablished }
    case CopyClientConnectionFailure(message, cause) =>
      deviceLog(host).info("failed to connected")

      changeState(disconnected, "disconnected")

      replyTo foreach { r => r ! replyConnectionFailure(message, cause) }
    case e: Execute => sender() ! replyExecutionError(e, s"unable to execute operation while connection establishment!")
    case GetStatus => sender() ! AttemptingConnection(CopyProtocol)
    case Disconnect =>
      deviceLog(host).info("disconnecting")
      replyTo foreach { r => r ! replyConnectionFailure("requested to disconnect before establishing a connection") }
      // The connect future may still be running, so disconnecting ignores its later
      // CopyClientConnected or connect-failure message.
      changeState(disconnecting(Set(sender()), host), "disconnecting")

      disconnect() pipeTo self
    case _ => unhandled("Received a request of unknown type")
  }

  def connected(host: String): Receive = {
    case Connect(connectedHost, _, _) =>
      val response =
        if (connectedHost == copyClient.host) replyConnectionEstablished
        else replyConnectionFailure("already connected to different host")

      sender() ! response
    // Checked before the copy case. For example, with a concurrency level of 4 and 4 copies in
    // flight, a fifth Execute is refused at once.
    case e: Execute if (inUseConnections.get() >= sshConfiguration.concurrencyLevel) => sender() ! replyExecutionError(e, "no available connections")
    case e @ Execute(DesignatedCopyOperation(protocol, entries, target), commandName, vars, _) =>
      val protocolName = protocol.map(_.name).getOrElse("none")
      val timer = commandsMeasurer.getTimer(s"copy-operation:$protocolName:$commandName").time()

      // The future callbacks lower this captured counter, so a copy that finishes after a
      // reconnect does not change the new connection's count.
      val inUse = inUseConnections
      inUse.incrementAndGet()

      // The count is raised on the actor thread before the copy starts and lowered in andThen
      // after success or failure. sender() is read here, synchronously, so the reply goes to the
      // requester of this Execute.
      copyClient.copy(entries, Paths.get(target), vars, protocol)
        .map { copied =>
          // timer.stop gives an Option, and zero is used when no elapsed time comes back.
          val elapsed = timer.stop().getOrElse(0.seconds)

          ConnectorExecutionSucceeded(CopyProtocol, commandName, vars, elapsed, localUrisByRemotePath(copied))
        }
        .recover { case t =>
          replyExecutionError(e,
            s"Failed to execute $protocolName copy operation for ${copyClient.host}:${copyClient.port}", timer.stop(), Some(t)) }
        .andThen{ case _ => inUse.decrementAndGet() }
        .pipeTo(sender())

    case GetStatus => sender() ! replyConnected
    case Disconnect =>
      deviceLog(host).info("disconnecting")

      changeState(disconnecting(Set(sender()), host), "disconnecting")

      disconnect() pipeTo self
    case _ => unhandled("Received a request of unknown type")
  }

  def disconnecting(replyTo: Set[ActorRef], host: String): Receive = {
    case Connect(_, _, _) => sender() ! ConnectionFailed(CopyProtocol, "client during disconnection")
    // The result of a connect that was still running when disconnection began does not end it.
    case CopyClientConnected | CopyClientConnectionFailure("Failed to connect with error:", _) =>
    // Any disconnect status ends disconnection, including a failure; waiters are told
    // Disconnected either way.
    case status: ClientConnectionStatus =>
      status match {
        // Only a clean disconnect is logged; a failure still returns to disconnected.
        case CopyClientDisconnected => deviceLog(host).info("successfully disconnected")
        case _ =>
      }

      changeState(disconnected, "disconnected")

      replyTo foreach { r => r ! Disconnected(CopyProtocol) }
    case e: Execute => sender() ! replyExecutionError(e, s"unable to execute operation during disconnection!")
    case GetStatus => sender() ! Disconnecting(CopyProtocol)
    // Later Disconnect requesters join the set and are all answered when the pending disconnect
    // finishes.
    case Disconnect => changeState(disconnecting(replyTo + sender(), host), "disconnecting")
    case _ => unhandled("Received a request of unknown type")
  }

  // keys are the remote paths as strings, values the local copies as URIs
  private def localUrisByRemotePath(copied: Map[Path, Path]): Map[String, URI] = copied.map { case (remote, destination) => (remote.toString -> destination.toUri) }

  /**
   * Recovering with any Throwable means the piped result is always a ClientConnectionStatus.
   */
  private def establishConnection(sshCredentials: Set[SshCredentials]): Future[ClientConnectionStatus] = {
    copyClient.connect(sshCredentials) recover {
      case t => CopyClientConnectionFailure("Failed to connect with error:", Some(t))
    }
  }

  /**
   * A failure here becomes a CopyClientConnectionFailure whose message differs from the one
   * ignored in disconnecting, so it ends disconnection.
   */
  private def disconnect(): Future[ClientConnectionStatus] = {
    copyClient.disconnect() recover {
      case t => CopyClientConnectionFailure("Failed to disconnect with error:", Some(t))
    }
  }

  /**
   * Reports free and busy slots. With a concurrency level of 5 and 2 copies in flight, it gives 3
   * available and 2 in use.
   */
  private def replyConnected: Connected = {
    val inUse = inUseConnections.get()
    Connected(CopyProtocol, sshConfiguration.concurrencyLevel - inUse, inUse)
  }

  private def replyConnectionEstablished: ConnectionEstablished = ConnectionEstablished(CopyProtocol, replyConnected)

  private def replyConnectionFailure(message: String, cause: Option[Throwable] = None): ConnectionAttempt = ConnectionFailed(CopyProtocol, message, cause)

  private def replyExecutionError(execInstruction: Execute,
                                  message: String,
                                  elapsed: Option[FiniteDuration] = None,
                                  cause: Option[Throwable] = None): ConnectorExecutionResult = {
    // Failures raised before a copy starts carry no timer value, so elapsed falls back to
    // Duration.Zero.
    ConnectorExecutionFailed(
      CopyProtocol,
      execInstruction.commandName,
      execInstruction.dynamicVariables,
      elapsed.getOrElse(Duration.Zero),
      message,
      cause)
  }
}

object CopyActor {
  /**
   * The actor runs on the dispatcher configured at akka.dispatchers.ssh-actor-dispatcher.
   */
  def props(sshConfiguration: SshConfiguration, commandsMeasurer: MetricMeasurer, sshCopyClientBuilder: SshFileCopyClientBuilder)(implicit metricMeasurer: MetricMeasurer) = {
    Props(new CopyActor(sshConfiguration, commandsMeasurer, sshCopyClientBuilder))
      .withDispatcher("akka.dispatchers.ssh-actor-dispatcher")
  }

  /**
   * Protocol tag carried by every status and result message this actor sends.
   */
  object CopyProtocol extends ConnectorProtocol {
    override val name: String = "copy"
  }

  /**
   * Connect details for this actor; the credential set is passed whole to the client's connect.
   */
  case class CopyConnectionDetails(credentials: Set[SshCredentials]) extends ConnectionDetails {
    override val protocol: ConnectorProtocol = CopyProtocol
  }
}
