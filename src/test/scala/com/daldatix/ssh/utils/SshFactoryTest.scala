package com.daldatix.ssh.utils

import java.net.{InetAddress, ServerSocket}

import com.daldatix.ssh.utils.SshTestDevice._
import com.daldatix.ssh.{SshAuthenticationFailureException, SshClientOpenConnectionException, SshHostkeyVerificationFailureException}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class SshFactoryTest {
  private val factory = new SshFactory(new TypesafeConfiguration(ConfigFactory.load()))

  @Test
  def passwordAndKeyLoginsRunShellCommands(): Unit = {
    for (credentials <- Seq(UsernamePasswordCredentials(User, Password), SshKeyCredentials(User, privateKeyText, ""))) {
      val configuration = sessionConfiguration(credentials)
      val session = factory.createClientSession(configuration)
      val client = factory.createSshClient(InetAddress.getByName(Address), port, configuration, session)
      try {
        client.connect()
        assertEquals("dev>", client.getLastSeenPrompt)
        assertEquals("logs/a.log\nlogs/b.log", client.doCommand("ls logs/*.log", 5000).getCommandResponse)
        assertEquals(configuration.sshServerKeyVerifier.getLastVerified(), client.getDeviceSshHostKey)
      } finally {
        client.disconnect()
        session.close(true)
      }
    }
  }

  @Test
  def failuresAreTyped(): Unit = {
    def failure(configuration: SshClientConfiguration): Throwable = Try(factory.createClientSession(configuration)).failed.get

    val wrongPassword = failure(sessionConfiguration(UsernamePasswordCredentials(User, "wrong")))
    assertTrue(wrongPassword.toString, wrongPassword.isInstanceOf[SshAuthenticationFailureException])

    val closedPort = { val socket = new ServerSocket(0, 1, InetAddress.getByName(Address)); try socket.getLocalPort finally socket.close() }
    val refused = failure(sessionConfiguration(UsernamePasswordCredentials(User, Password), port = closedPort))
    assertTrue(refused.toString, refused.isInstanceOf[SshClientOpenConnectionException])

    val unknownHost = failure(sessionConfiguration(UsernamePasswordCredentials(User, Password), hostKeys = Seq("ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAAAgQC7")))
    assertTrue(unknownHost.toString, unknownHost.isInstanceOf[SshHostkeyVerificationFailureException])
  }
}
