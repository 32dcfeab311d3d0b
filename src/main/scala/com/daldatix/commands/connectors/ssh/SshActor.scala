/*
 * An Akka actor that owns one SSH client for a device and switches between a disconnected and a
 * connected behaviour. A Connect message asks ConnectorSshClientFactory for a client. On success
 * the client is kept in a mutable field, the actor moves to the connected behaviour and replies
 * with the client's available and busy connection counts. While connected, Execute formats, runs
 * and times a command, Configure applies a shell configuration, and Disconnect closes and clears
 * the client before returning to the disconnected behaviour. While disconnected, Execute and
 * Configure are answered with failures without touching any client.
 */
package com.daldatix.commands.connectors.ssh

import akka.actor.Props
import com.daldatix.apidata.collector.clients.SshCredentials
import com.daldatix.commands.connectors.messages._
import com.daldatix.commands.connectors.ssh.SshActor.{SshProtocol, SshConnectionDetails}
import com.daldatix.commands.connectors.ConnectorProtocol
import com.daldatix.commands.remote.SshOperation
import com.daldatix.ssh.utils.ShellPreparationResult
import com.daldatix.utils.common.StringHelper._
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.logging.DeviceLogging

import scala.concurrent.duration._
import scala.util.{Failure, Success}

object SshActor {
  /**
   * Creates the props required in order to create an instance of [[SshActor]] using Akka's
   * [[akka.actor.ActorSystem]].
   *
   * @param sshConfiguration Configuration parameters relevant when trying to establish an SSH connection.
   * @param commandsMeasurer Metric measurer for command durations of that device.
   * @param metricMeasurer Generic metric measurer.
   * @return [[akka.actor.Props]] to be used in order to create this actor.
   */
  def props(sshConfiguration: SshConfiguration, commandsMeasurer: MetricMeasurer)(implicit metricMeasurer: MetricMeasurer): Props =
    // The actor runs on this named dispatcher rather than the default one, so its synchronous
    // connect and execute calls use that dispatcher's threads.
    Props(new SshActor(sshConfiguration, commandsMeasurer)).withDispatcher("akka.dispatchers.ssh-actor-dispatcher")

  /**
    * The SSH related protocol.
    */
  object SshProtocol extends ConnectorProtocol {
    override val name: String = "ssh"
  }

  /**
    * The SSH related connection details.
    *
    * @param credentials The credentials to be used in order to establish the connection.
    */
  case class SshConnectionDetails(credentials: Set[SshCredentials]) extends ConnectionDetails {
    override val protocol: ConnectorProtocol = SshProtocol
  }
}

/**
 * An actor holding persistent SSH connection, executing operations using that connection.
 */
class SshActor(sshConfiguration: SshConfiguration, commandsMeasurer: MetricMeasurer)(implicit val metricMeasurer: MetricMeasurer) extends DaldatixActor with DeviceLogging {
  private val clientFactory = new ConnectorSshClientFactory(sshConfiguration)
  /**
   * Stays null until a Connect succeeds and is reset to null on Disconnect; only the connected
   * behaviour dereferences it.
   */
  private var client: ConnectorSshClient = _

  override def postStop(): Unit = {
    // The Option wrapper covers the null case when the actor stops while disconnected.
    Option(client).foreach(_.disconnect())
    super.postStop()
  }

  /*
    We have two states: we can either be connected or disconnected. Initially, we are disconnected.
   */
  override def receive: Receive = disconnected

  override def initialState(): String = "disconnected"

  private def disconnected: Receive = {
    // Only Connect messages carrying SshConnectionDetails match here; other connection details go
    // unhandled.
    case Connect(host, hostNickname, SshConnectionDetails(credentials)) => {
      deviceLog(host).info("connecting")

      clientFactory.connect(host, hostNickname, credentials) match {
        case Success(connectorClient) => {
          deviceLog(host).info("successfully connected")

          // The client is stored before the state change so the connected behaviour never sees a
          // null client.
          client = connectorClient
          changeState(connected(host), "connected")
          sender ! ConnectionEstablished(SshActor.SshProtocol, Connected(SshActor.SshProtocol, connectorClient.availableConnections, connectorClient.busyConnections))
        }
        case Failure(e) => {
          deviceLog(host).info(s"Failed to connect via ssh. Number of credentials: ${credentials.size}. Port: ${sshConfiguration.sshPort}", e)
          sender ! ConnectionFailed(SshActor.SshProtocol, s"Failed to connect to $hostNickname ($host)", Some(e))
        }
      }
    }
    // Replies with a zero duration because nothing was run.
    case Execute(_: SshOperation, commandName, dynamicVariables, _) => {
      sender() ! ConnectorExecutionFailed(SshProtocol, commandName, dynamicVariables, Duration.Zero, "Connector is disconnected")
    }
    case Configure(_) => {
      sender() ! ConfigureFailed(SshProtocol, ConnectorDisconnected)
    }
    // Both messages get the same reply, so a repeated Disconnect has no effect.
    case GetStatus | Disconnect => {
      sender ! Disconnected(SshProtocol)
    }
  }

  private def connected(host: String): Receive = {
    // A second Connect is refused and the existing client is kept.
    case Connect(_, _, _: SshConnectionDetails) => {
      sender ! ConnectionFailed(SshActor.SshProtocol, "Already connected")
    }
    case Execute(SshOperation(command), commandName, dynamicVariables, tags) => {
      // The timer starts before formatting, so the reported duration covers formatting and
      // execution, including failed attempts.
      val timer = commandsMeasurer.getTimer(s"ssh-operation:$commandName").time()

      val result = for {
        // If formatting fails, the comprehension stops there: the command is never sent and the
        // failure is reported like an execution error.
        command <- format(command, dynamicVariables ++ tags)
        result <- client.execute(command)(ec)
      } yield {
          result
        }

      // Falls back to zero seconds when the timer returns no value.
      val duration = timer.stop().getOrElse(0.seconds)

      val response = result match {
        case Success(output) => ConnectorExecutionSucceeded(SshProtocol, commandName, dynamicVariables, duration, output)
        case Failure(e) => ConnectorExecutionFailed(SshProtocol, commandName, dynamicVariables, duration, "Failed to execute operation", Some(e))
      }

      sender() ! response
    }
    case Configure(shellConfiguration) => {
      // A Success counts as applied only when isSuccess accepts the result; any other result is
      // returned inside ShellPreparationFailure, and an exception is logged and reported as the
      // Error result.
      val response = client.applyShellConfiguration(shellConfiguration.toShellConfig) match {
        case Success(result) if ShellPreparationResult.isSuccess(result) => ConfigurationApplied(SshProtocol)
        case Success(result) => ConfigureFailed(SshProtocol, ShellPreparationFailure(result))
        case Failure(e) => {
          deviceLog(host).info(s"Failed to apply shell configuration '${shellConfiguration.name}'", e)
          ConfigureFailed(SshProtocol, ShellPreparationFailure(ShellPreparationResult.Error))
        }
      }
      sender() ! response
    }
    case GetStatus => {
      sender ! Connected(SshProtocol, client.availableConnections, client.busyConnections)
    }
    case Disconnect => {
      // The order matters: the client is closed before the field is cleared, and the reply is sent
      // after the state change.
      client.disconnect()
      client = null
      deviceLog(host).info("disconnected")
      changeState(disconnected, "disconnected")
      sender ! Disconnected(SshActor.SshProtocol)
    }
  }
}
