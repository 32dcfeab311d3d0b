package com.daldatix.commands.connectors.ssh

import com.daldatix.ssh.utils.SshPtyConfiguration

import scala.concurrent.duration.FiniteDuration

object SshConfiguration {
  // The following is the prefix of the keys in device.properties that change the behaviour of ssh command execution
  // and SSH socket opening at the client level.
  val SSH_CONNECTION_TIMEOUT = "SSH_Connection_Timeout"
  val SSH_PORT = "SSH_Port"

  /**
   * Unlike the prefixes above, these are dotted configuration paths holding the timeout defaults,
   * not the timeouts themselves.
   */
  val DEFAULT_SSH_CLIENT_CONNECTION_TIMEOUT = "commands.clients.ssh.get-client-timeout"
  val DEFAULT_SSH_CONNECTION_TIMEOUT = "commands.clients.ssh.default-timeout"

  /**
   * Port 22 is the well-known SSH port; it is an Int to match sshPort, while the names above are
   * String keys.
   */
  val DEFAULT_SSH_PORT = 22
}

/**
  * Holder class for configuration being pulled in from the device.properties file.
  *
  * @param clientTimeout how long should we wait for ssh client operations (such as starting a connection or closing) before timing out.
  * @param commandTimeout how long should we wait for a command execution (over an already open connection)
  * @param sshPort what port the device SSH service is operating on.
  * @param concurrencyLevel how many concurrent commands can be executed over the SSH protocol on this device.
  */
case class SshConfiguration(
  clientTimeout: Long,
  commandTimeout: Long,
  sshPort: Int,
  concurrencyLevel: Int,
  maxOpenTime: FiniteDuration,
  graceOpenTime: FiniteDuration,
  retries: Long,
  sleepBetweenRetries: FiniteDuration,
  ptyLinesConfigurations: Seq[SshPtyConfiguration]
)
