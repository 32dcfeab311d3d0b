/*
 * Connects to the SSH test device through ConnectorSshClientFactory with a set of credentials. It
 * checks that a wrong password in the set does not block the right one, that a multi-line command
 * runs line by line with blank lines skipped, and that a set with no valid password fails with
 * SshAuthenticationFailureException.
 */
package com.daldatix.commands.connectors.ssh

import com.daldatix.apidata.collector.clients.SshUsernamePasswordCredentials
import com.daldatix.ssh.SshAuthenticationFailureException
import com.daldatix.ssh.utils.SshTestDevice._
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class ConnectorSshClientFactoryTest {
  /**
   * With retries at 0, each failed connect is tried once.
   */
  private val factory = new ConnectorSshClientFactory(SshConfiguration(clientTimeout = 3000, commandTimeout = 5000, sshPort = port,
    concurrencyLevel = 2, maxOpenTime = 1.minute, graceOpenTime = 10.seconds, retries = 0, sleepBetweenRetries = 0.millis,
    ptyLinesConfigurations = Nil))

  private def credentials(password: String) = SshUsernamePasswordCredentials(User, password, None, "")

  @Test
  def triesTheCredentialsInTurnAndRunsEachLineOfACommand(): Unit = {
    val client = factory.connect(Address, "dev", Set(credentials("wrong"), credentials(Password))).get
    try {
      // "echo a", an empty line and "  echo b" give the joined output "a\nb".
      assertEquals("a\nb", client.execute("echo a\n\n  echo b").get)
      // After the command returns, no connection is left busy.
      assertEquals(0, client.busyConnections())
    } finally client.disconnect()

    // .failed turns the failed Try into a success holding its exception.
    val rejected = factory.connect(Address, "dev", Set(credentials("wrong"), credentials("bad"))).failed.get
    assertTrue(rejected.toString, rejected.isInstanceOf[SshAuthenticationFailureException])
  }
}
