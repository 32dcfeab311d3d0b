/*
 * Builds a ConnectorSshClient for a device by trying the given credentials one at a time until one
 * connects. The public connect folds over the set, and each attempt goes through the private
 * connect. Each attempt creates its own port connection manager and client configuration from the
 * shared SshConfiguration. It also converts the credential to the ssh library's type and runs a
 * connectivity check before wrapping the result.
 */
package com.daldatix.commands.connectors.ssh

import com.google.common.net.InetAddresses
import com.daldatix.apidata.collector.clients.{SshCredentials, SshKeyCredentials, SshUsernamePasswordCredentials}
import com.daldatix.ssh.{DefaultExecutionMethod, PortConnectionManager => JPortConnectionManager, SshAuthenticationFailureException, SshClientConfiguration}
import com.daldatix.ssh.utils.{Credentials, SshKeyCredentials => JSshKeyCredentials, UsernamePasswordCredentials}

import scala.collection.JavaConverters._
import scala.util.{Failure, Try}

class ConnectorSshClientFactory(sshConfiguration: SshConfiguration) {

  /**
   * Connects to a device over ssh.
   *
   * @param hostIp The IP of the device
   * @param hostNickname The nickname of the device. Used to generate readable messages
   * @param credentials The [[SshCredentials]] to use when connecting
   * @return A [[scala.util.Try]] with the [[ConnectorSshClient]]
   */
  def connect(hostIp: String, hostNickname: String, credentials: Set[SshCredentials]): Try[ConnectorSshClient] = {
    if(credentials.isEmpty) {
      Failure(new IllegalArgumentException("No credentials"))
    } else {
      // The seed is an authentication failure, so the first credential is always tried. A later
      // credential is tried only while the result so far is still an authentication failure. For
      // credentials A, B and C, if A fails to authenticate and B times out, B's failure is
      // returned and C is never tried. The order follows the Set's iteration order.
      credentials.foldLeft[Try[ConnectorSshClient]](Failure(new SshAuthenticationFailureException("", ""))) {
        case (Failure(_: SshAuthenticationFailureException), c) => connect(hostIp, hostNickname, c)
        case (x, _) => x
      }
    }
  }

  private def connect(hostIp: String, hostNickname: String, credentials: SshCredentials): Try[ConnectorSshClient] = {
    Try {
      val manager = new JPortConnectionManager(
        InetAddresses.forString(hostIp),
        sshConfiguration.sshPort,
        sshConfiguration.concurrencyLevel,
        sshConfiguration.maxOpenTime.toMillis,
        sshConfiguration.graceOpenTime.toMillis
      )

      val clientConfiguration = new SshClientConfiguration(
        Seq(toSshConnectorCredentials(credentials)).asJava,
        new DefaultExecutionMethod(),
        null,
        sshConfiguration.commandTimeout,
        null,
        Seq[String]().asJava,
        sshConfiguration.retries,
        sshConfiguration.sleepBetweenRetries.toMillis,
        sshConfiguration.ptyLinesConfigurations.asJava
      )

      // Let's make sure we can actually connect with these credentials
      manager.checkConnectivity(clientConfiguration)
      new ConnectorSshClient(manager, clientConfiguration, sshConfiguration.clientTimeout, hostIp, hostNickname)
    }
  }

  /**
   * Only these two credential kinds are matched. Any other subtype raises a MatchError, which the
   * Try in the private connect turns into a Failure.
   */
  private def toSshConnectorCredentials(credentials: SshCredentials): Credentials = credentials match {
    case c:SshUsernamePasswordCredentials => new UsernamePasswordCredentials(c.username, c.password, c.privilegedPassword)
    case c:SshKeyCredentials => new JSshKeyCredentials(c.username, c.key, c.passphrase, c.privilegedPassword)
  }
}
