/*
 * Holds what a client needs before it connects: the server address and port, the credentials, the
 * host key verifier, the pty settings and three timeouts. The companion's apply takes the address
 * and port as plain values and wraps them in ServerProperties, so callers do not build that object
 * themselves.
 */
package com.daldatix.ssh.utils

object SshClientConfiguration {
  // Encapsulates the Ssh server properties
  final case class ServerProperties(address: String, port: Int) {
    override def toString: String = address + ":" + port
  }

  def apply(serverAddress: String,
            serverPort: Int,
            credentials: SshCredentials,
            sshServerKeyVerifier: SshServerKeyVerifier,
            ptyConfigurations: Seq[SshPtyConfiguration],
            maxConnectionTimeout: Long,
            sessionIdleTimeout: Long,
            commandTimeout: Long): SshClientConfiguration = {
    val serverProps = ServerProperties(serverAddress, serverPort)
    SshClientConfiguration(serverProps, credentials, sshServerKeyVerifier, ptyConfigurations, maxConnectionTimeout, sessionIdleTimeout, commandTimeout)
  }
}

// Client configuration used when creating a client before opening a connection to the server.
case class SshClientConfiguration(serverProps: SshClientConfiguration.ServerProperties,
                                  credentials: SshCredentials,
                                  sshServerKeyVerifier: SshServerKeyVerifier,
                                  ptyConfigurations: Seq[SshPtyConfiguration],
                                  maxConnectionTimeout: Long,
                                  sessionIdleTimeout: Long,
                                  commandTimeout: Long)
