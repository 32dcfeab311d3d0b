/*
 * Opens an SSH session to a device, authenticates it and wraps it in a client. createClientSession
 * connects, waits up to maxConnectionTimeout for the connection, adds a key or password identity
 * depending on the credential type, then waits up to the same limit again for authentication. Once
 * a session exists, any failure closes it before the exception is rethrown. createSshClient takes
 * the resulting session and passes it, with the factory's one ANSI filter, to a new client.
 */
package com.daldatix.ssh.utils

import java.net.InetAddress

import com.daldatix.ssh.{DaldatixSshClient, SshAuthenticationFailureException, SshClientException, SshClientOpenConnectionException, SshConnectionTimeoutException, SshHostkeyVerificationFailureException, UberSshServerKeyVerifier}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.logging.DeviceLogging
import org.apache.sshd.client.future.{AuthFuture, ConnectFuture}
import org.apache.sshd.client.session.ClientSession

class SshFactory(configuration: TypesafeConfiguration) extends DeviceLogging {
  /**
   * Built once per factory and shared by every client the factory creates.
   */
  private val ansiCharacterFilter = new AnsiCharacterFilter(configuration)

  def createSshClient(hostAddress: InetAddress, port: Int, clientConfig: SshClientConfiguration, clientSession: ClientSession) = {
    new DaldatixSshClient(hostAddress, port, clientConfig, clientSession, ansiCharacterFilter)
  }

  @throws[SshClientException]
  def createClientSession(connectionConfig: SshClientConfiguration): ClientSession = {

    val username = connectionConfig.credentials.username
    val serverAddress = connectionConfig.serverProps.address
    val serverPort = connectionConfig.serverProps.port
    val connectionTimeout = connectionConfig.maxConnectionTimeout

    // The configured key verifier is attached through the connection context of this connect call.
    val connecting: ConnectFuture = SshdConnector.getClient(connectionConfig.sessionIdleTimeout).connect(username, serverAddress, serverPort,
      UberSshServerKeyVerifier.connectionContext(connectionConfig.sshServerKeyVerifier), null)

    val startTimestamp = System.currentTimeMillis()
    // await returns false if the connect has not finished within connectionTimeout milliseconds.
    if (!connecting.await(connectionTimeout)) {
      logger(serverAddress).error(s"SshdConnector Timeout after:${System.currentTimeMillis() - startTimestamp}ms, maxConnectionTimeout:$connectionTimeout")
      throw new SshConnectionTimeoutException(connectionTimeout)
    }

    // Reached when the connect finished but failed; the future's exception becomes the cause.
    if (!connecting.isConnected) {
      throw new SshClientOpenConnectionException(s"Failed to connect to server:$serverAddress:$serverPort", serverAddress, serverPort, connecting.getException)
    }

    val session = connecting.getSession()

    try {
      logger(serverAddress).debug("Opening connection")

      // authenticate based on credentials provided
      connectionConfig.credentials match {
        case sshKeyCredentials: SshKeyCredentials => {
          session.addPublicKeyIdentity(new SshdKeyPairProvider(sshKeyCredentials.key, sshKeyCredentials.passphrase).keyPair())
        }
        // The password is offered both as a password identity and as the answer to interactive
        // prompts.
        case usernamePasswordCredentials: UsernamePasswordCredentials => {
          // add password for authentication
          session.addPasswordIdentity(usernamePasswordCredentials.password)

          // add password as response to interactive prompts
          session.setUserInteraction(new PasswordUserInteraction(connectionConfig.serverProps, usernamePasswordCredentials.password))
        }
      }

      val authenticating: AuthFuture = session.auth()

      // wait for authentication result
      val authenticationStart = System.currentTimeMillis()
      // The same limit applies again here, so the total wait can reach twice the timeout: 10000
      // allows up to 20000 ms.
      if (!authenticating.await(connectionTimeout) || !authenticating.isSuccess()) {
        logger(serverAddress).debug(s"Authentication failed! Done=${authenticating.isDone()},Success=${authenticating.isSuccess()}, WaitedForMillis:${System.currentTimeMillis() - authenticationStart}, MaxConnectionTimeout:$connectionTimeout")

        val keyVerifier = connectionConfig.sshServerKeyVerifier
        // A failed host key check is reported before a timeout or an auth failure; a null verifier
        // skips this check.
        if (keyVerifier != null && !keyVerifier.getVerifiedSuccessfully()) {
          throw new SshHostkeyVerificationFailureException(serverAddress, username, keyVerifier.getLastVerified())
        } else if (!authenticating.isDone()) {
          throw new SshConnectionTimeoutException(connectionTimeout)
        } else {
          throw new SshAuthenticationFailureException(serverAddress, username, authenticating.getException())
        }
      }

      session
    } catch {
      // Our own exceptions pass through unchanged once the session is closed.
      case ex: SshClientException => {
        close(session, connectionConfig.serverProps)
        throw ex
      }
      // Any other error is wrapped so callers only see SshClientException.
      case ex: Exception => {
        close(session, connectionConfig.serverProps)
        throw new SshClientException(s"Unknown error getting client session", ex)
      }
    }
  }

  private def close(session: ClientSession, serverProperties: SshClientConfiguration.ServerProperties): Unit = {
    logger(serverProperties.address).debug("Closing connection to:{}", serverProperties)
    // Passing true asks the library to close the session immediately rather than gracefully.
    session.close(true)
  }
}
