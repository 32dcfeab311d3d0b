package com.daldatix.commands.connectors.ssh

import com.daldatix.apidata.time.TimeUtils
import com.daldatix.ssh.{PortConnectionManager => JPortConnectionManager, PromptChangeableSshClient, SshClient, SshClientConfiguration}
import com.daldatix.ssh.utils.{Credentials, ShellPreparationResult, SshShellConfig}
import com.daldatix.ssh.utils.ShellPreparationResult.ShellPreparationResult
import com.daldatix.utils.common.logging.DeviceLogging
import com.daldatix.utils.common.TryHelper._

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success, Try}

/**
 * A ssh client to be use by connectors.
 *
 * @param connectionManager The connector SSH [[com.daldatix.ssh.PortConnectionManager]]
 * @param clientConfiguration The [[SshClientConfiguration]] to use
 * @param clientTimeout The time (millis) to wait for client when executing command
 * @param hostIp The device's IP
 * @param hostNickname The device's nickname to be used in logs and error messages
 */
class ConnectorSshClient(connectionManager: JPortConnectionManager,
                         clientConfiguration: SshClientConfiguration,
                         clientTimeout: Long,
                         hostIp: String,
                         hostNickname: String) extends DeviceLogging {
  /**
   * Starts true and never goes back to true once disconnect() has run, so a disconnected client
   * stays unusable.
   */
  private var connected = true

  /**
   * The shell configuration applied to every client before it runs commands.
   */
  private var shellConfiguration: Option[SshShellConfig] = None

  import ConnectorSshClient._

  /**
   * Executes SSH command(s) (on a socket taken from the pool).
   *
   * <p>If the command contains new lines, each line will be executed separately.
   * A command is defined to be any characters ending with a new line.
   * Empty commands will be ignored, and execute should return an empty response.</p>
   *
   * @return [[scala.util.Success]] with the output or a [[scala.util.Failure]]
   */
  def execute(command: String)(implicit ec: ExecutionContext): Try[String] = {
    if (!connected) {
      Failure(new Exception(s"SSH client for $hostNickname (${connectionManager.getHostAddress}) is disconnected"))
    } else {
      for {
        client <- getClient()
        result <- execute(client, command)
      } yield result
    }
  }

  /**
   * Disconnects all the clients in the pool.
   */
  def disconnect(): Unit = {
    if (connected) {
      connectionManager.resetConnections()
      connected = false
    }
  }

  def isConnected: Boolean = connected

  /**
   * Applies the shell configuration (e.g. the privileged mode) to a client now and, when that succeeds, to every
   * client before its commands from then on.
   */
  def applyShellConfiguration(configuration: SshShellConfig): Try[ShellPreparationResult] = {
    val previous = shellConfiguration
    shellConfiguration = Some(configuration)
    val result = getClient().flatMap { client =>
      val result = prepareShell(client)
      connectionManager.returnClient(client)
      result
    }
    if (!result.toOption.exists(ShellPreparationResult.isSuccess)) shellConfiguration = previous
    result
  }

  private def prepareShell(client: SshClient): Try[ShellPreparationResult] = Try {
    (shellConfiguration, client) match {
      case (Some(configuration), c: PromptChangeableSshClient) => ShellPreparationResult.fromIndex(c.applyShellConfiguration(configuration))
      case _ => ShellPreparationResult.Success
    }
  }

  /**
   * A disconnected client reports zero available and zero busy connections.
   */
  def availableConnections(): Int = if (connected) connectionManager.getMaxConcurrentSessions - busyConnections() else 0

  def busyConnections(): Int = if (connected) connectionManager.getNumberOfUsedClients else 0

  /**
   * Throws if the configuration holds no credentials. The factory always builds it with exactly
   * one.
   */
  def credentials: Credentials = clientConfiguration.getCredentials.asScala.head

  private def getClient(): Try[SshClient] = {
    // Keep track of how long the acquisition takes. Let's crash it if it takes too long.
    val acquisitionTime = System.currentTimeMillis
    val endTime = acquisitionTime + clientTimeout

    Try {
      // We try to get the connection, and while we can't, we wait.
      var acquiredClient: Option[SshClient] = attemptConnection()

      // A sleep happens only when a full interval still fits before endTime. With clientTimeout
      // 2500 there are attempts at about 0, 1000 and 2000 ms. With clientTimeout 1000 or less
      // there is a single attempt and no waiting.
      while (acquiredClient.isEmpty && System.currentTimeMillis + CLIENT_WAIT_INTERVAL.toMillis < endTime) {
        deviceLog(hostIp).debug("waiting to get ssh connection. Total wait so far: {} ms", (System.currentTimeMillis - acquisitionTime))
        TimeUtils.safeSleep(CLIENT_WAIT_INTERVAL.toMillis)

        acquiredClient = attemptConnection()
      }

      // An exception thrown by attemptConnection also ends the loop and becomes the Failure.
      acquiredClient.getOrElse(throw new Exception(s"Can't get SSH client for $hostNickname (${connectionManager.getHostAddress}) after $clientTimeout milliseconds"))
    }
  }

  private def execute(client: SshClient, multiCommand: String): Try[String] = {
    // let's split the commands
    val commands = multiCommand.split("\r?\n").toSeq.map(_.trim).filterNot(_.isEmpty)

    // now let's execute them.
    // mind you, if they're empty, we actually want to see an empty result...
    val prepared = prepareShell(client).flatMap { result =>
      if (ShellPreparationResult.isSuccess(result)) Success(result)
      else Failure(new Exception(s"Failed to prepare the shell of $hostNickname (${connectionManager.getHostAddress}): ${result.message}"))
    }
    val resultAttempts = if (prepared.isFailure) Seq(prepared.map(_.message)) else commands.map(command => {
      // Each command gets its own Try, so later commands still run after an earlier one fails.
      Try {
        deviceLog(hostIp).debug("Running SSH command: {}", command)
        client.doCommand(command, clientConfiguration.getConnectionTimeout).getCommandResponse
      } recoverWith {
        case error =>
          Failure(new Exception(s"Failed to execute command on $hostNickname (${connectionManager.getHostAddress}): $command", error))
      }
    })

    // The client goes back to the pool after all commands, whether or not they failed. If
    // returning it fails, that Failure replaces the command results.
    if (!connectionManager.returnClient(client)) {
      Failure(new Exception(s"Can't return client of $hostNickname (${connectionManager.getHostAddress}). Command: $multiCommand"))
    } else {
      resultAttempts.flattenAttempts.map(_.mkString("\n"))
    }
  }

  /**
   * None means the manager handed out no client, and the caller may retry. A client that is not
   * connected is returned to the pool and throws instead, so acquisition stops at once.
   */
  private def attemptConnection(): Option[SshClient] = {
    Option(connectionManager.getClient(clientConfiguration)).map(c => {
      if(!c.isConnected) {
        connectionManager.returnClient(c)
        throw new Exception(s"Can't connect to $hostNickname (${connectionManager.getHostAddress})")
      }

      c
    })
  }
}

object ConnectorSshClient {
  private val CLIENT_WAIT_INTERVAL = 1000.millis
}
