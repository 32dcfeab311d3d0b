package com.daldatix.commands.connectors.ssh

import java.util.regex.Pattern

import com.daldatix.commands.connectors.messages._
import com.daldatix.commands.connectors.ssh.SshActor.{SshConnectionDetails, SshProtocol}
import com.daldatix.commands.connectors.{ConnectorRef, ConnectorsTestKit}
import com.daldatix.commands.knowledge.shell.DeviceShellConfiguration
import com.daldatix.commands.remote.SshOperation
import com.daldatix.ssh.utils.{PrivilegedModeConfig, ShellPreparationResult}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class SshActorTest extends ConnectorsTestKit {

  private def connector(privilegedPassword: Option[String] = sshCredentials.privilegedPassword): ConnectorRef =
    connected(new ConnectorRef(SshProtocol, system.actorOf(SshActor.props(sshConfiguration(), measurer))),
      SshConnectionDetails(Set(sshCredentials.copy(privilegedPassword = privilegedPassword))))

  private def run(ssh: ConnectorRef, command: String, variables: Map[String, String]): ConnectorExecutionResult =
    await(ssh.execute(SshOperation(command), "cmd", variables, Map("ip-address" -> "127.0.0.1")))

  @Test
  def sshStepRunsWithItsVariablesFilled(): Unit = {
    val ssh = connector()
    assertEquals(ConnectorExecutionSucceeded(SshProtocol, "cmd", Map("greeting" -> "hello"), 0.seconds, "hello 127.0.0.1"),
      run(ssh, "echo @greeting@ @ip-address@", Map("greeting" -> "hello")).asInstanceOf[ConnectorExecutionSucceeded[_]].copy(duration = 0.seconds))
    // a variable without a value fails the step before anything runs
    assertTrue(run(ssh, "echo @missing@", Map()).isInstanceOf[ConnectorExecutionFailed])
  }

  @Test
  def configureOpensThePrivilegedModeWithThePrivilegedPassword(): Unit = {
    val shell = DeviceShellConfiguration("device", Map(), "\u0003",
      PrivilegedModeConfig("enable", Pattern.compile("#$"), Pattern.compile("Password:"), Pattern.compile("Access denied")))
    val ssh = connector()
    assertEquals(ConfigurationApplied(SshProtocol), await(ssh.configure(shell)))
    assertEquals("ok", run(ssh, "echo ok", Map()).asInstanceOf[ConnectorExecutionSucceeded[String]].result)

    val wrong = connector(Some("wrong"))
    assertEquals(ConfigureFailed(SshProtocol, ShellPreparationFailure(ShellPreparationResult.WrongCredentials)),
      await(wrong.configure(shell)))
    // a configuration that failed is not applied again before later commands
    assertEquals("ok", run(wrong, "echo ok", Map()).asInstanceOf[ConnectorExecutionSucceeded[String]].result)
    await(ssh.disconnect())
    assertEquals(ConfigureFailed(SshProtocol, ConnectorDisconnected), await(ssh.configure(shell)))
  }
}
