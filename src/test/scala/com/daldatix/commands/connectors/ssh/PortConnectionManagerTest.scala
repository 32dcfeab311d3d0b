package com.daldatix.commands.connectors.ssh

import java.util.regex.Pattern

import com.daldatix.ssh.utils.ShellPreparationResult._
import com.daldatix.ssh.utils.SshTestDevice._
import com.daldatix.ssh.utils.{PrivilegedModeConfig, SshFactory, SshShellConfig, UsernamePasswordCredentials}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.ActiveMetricMeasurer
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class PortConnectionManagerTest {
  private val shellConfig = SshShellConfig("dev", "\u0003", PrivilegedModeConfig("enable", Pattern.compile("#$"),
    Pattern.compile("Password:"), Pattern.compile("% Access denied")))

  @Test
  def opensChannelsOnOneSessionAndAppliesThePrivilegedMode(): Unit = {
    for ((privilegedPassword, expected) <- Seq(Some(EnablePassword) -> Success, Some("wrong") -> WrongCredentials, None -> MissingCredentials)) {
      val measurer = new ActiveMetricMeasurer
      val pool = new PortConnectionManager(ConnectionSource("d1", Address, "dev"), port, 1, 2, 0L, 0L, 60000L, false, false,
        new SshFactory(new TypesafeConfiguration(ConfigFactory.load())), measurer)
      val configuration = sessionConfiguration(UsernamePasswordCredentials(User, Password, privilegedPassword))
      try {
        val clients = Seq(pool.getClient(configuration).get, pool.getClient(configuration).get)
        assertEquals(None, pool.getClient(configuration))
        assertEquals(1, measurer.registry.counter("device-d1-open-sessions").getCount)
        assertEquals(2, measurer.registry.counter("device-d1-open-channels").getCount)
        clients.foreach(pool.returnClient)

        assertEquals(expected, pool.applyShellConfiguration(shellConfig))
        val outputs = clients.filter(_.isConnected).map(_.doCommand("echo ok", 5000).getCommandResponse)
        assertEquals(if (expected == WrongCredentials) Nil else Seq("ok", "ok"), outputs)
        pool.resetConnections
        clients.foreach(pool.returnClient) // clients the reset removed are ignored
      } finally pool.resetConnections
    }
  }
}
