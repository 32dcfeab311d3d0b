/*
 * Checks a YAML shell configuration file against a live device over SSH, confirming that the file
 * parses and that its prompt and privilege-escalation rules match how the device behaves. The
 * check block parses the file. Each inform block reloads the file through
 * loadDeviceShellConfiguration, opens its own client from the shared factory and
 * clientConfiguration, connects, runs one probe and disconnects in its finally block, so no
 * connection is shared between blocks. Each block ends with either the last seen prompt or a
 * TRUE/FALSE string.
 */
package com.daldatix.collector.commandrunner.testing

import java.net.InetAddress
import java.util.regex.Pattern

import com.daldatix.commands.knowledge.shell.{DeviceShellConfiguration, DeviceShellConfigurationParser}
import com.daldatix.ssh.shell.{ExpectExpression, RegexExpectExpression}
import com.daldatix.ssh.utils._
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.typesafe.scalalogging.Logger

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.io.Source

/**
 * Validate device shell configurations.
 */
class ShellConfigurationTester(shellConfigurationPath: String,
                               deviceIp: InetAddress,
                               devicePort: Int,
                               credentials: SshCredentials,
                               configuration: TypesafeConfiguration,
                               override val logger: Logger) extends CommandRunnerTestSuite {
  private val factory = new SshFactory(configuration)
  /**
   * Built once at construction and reused by every block; it holds the address, credentials and
   * millisecond timeouts.
   */
  private val clientConfiguration: SshClientConfiguration = sshClientConfiguration()

  check("shell configuration parsed successfully") {
    val configSource = Source.fromFile(shellConfigurationPath);
    // The try/finally closes the file even if reading fails, and the parse result is Try-like, so
    // a bad file is reported through verify instead of being thrown.
    val shellConfig = DeviceShellConfigurationParser.readShellConfigurationYaml(try configSource.mkString finally configSource.close())
    verify(shellConfig.isSuccess, s"failed parsing shell configuration file, error:=${shellConfig.failed.get.getMessage}")
  }

  inform("successfully identify initial device prompt") {
    val sshSession = factory.createClientSession(clientConfiguration)
    val client = factory.createSshClient(deviceIp, devicePort, clientConfiguration, sshSession)
    try {
      client.connect()
      // Right after connect, the last seen prompt is the one the device printed at login.
      client.getLastSeenPrompt
    }
    finally {
      // Close the SSH connection.
      if (client.isConnected) {
        // The isConnected guard skips disconnecting when connect itself failed.
        client.disconnect()
      }
    }
  }

  inform("successfully identify device privileged prompt") {
    val deviceShellConfig = loadDeviceShellConfiguration()
    val sshSession = factory.createClientSession(clientConfiguration)
    val client = factory.createSshClient(deviceIp, devicePort, clientConfiguration, sshSession)
    try {
      client.connect()
      // The prompt read next is the one left after applying the parsed configuration, not the
      // login prompt.
      client.applyShellConfiguration(deviceShellConfig.toShellConfig)
      client.getLastSeenPrompt
    }
    finally {
      // Close the SSH connection.
      if (client.isConnected) {
        client.disconnect()
      }
    }
  }

  inform("is device already in privileged mode") {
    val deviceShellConfig = loadDeviceShellConfiguration()
    val sshSession = factory.createClientSession(clientConfiguration)
    val client = factory.createSshClient(deviceIp, devicePort, clientConfiguration, sshSession)
    try {
      client.connect()
      // asPredicate uses find, so the privileged regex only has to occur somewhere in the prompt,
      // not match all of it.
      val predicate = deviceShellConfig.privilegedMode.promptRegex.asPredicate()
      if (predicate.test(client.getLastSeenPrompt)) "TRUE" else "FALSE"
    }
    finally {
      // Close the SSH connection.
      if (client.isConnected) {
        client.disconnect()
      }
    }
  }

  inform("entering wrong credentials returns user prompt") {
    val shellConfig = loadDeviceShellConfiguration()
    val sshSession = factory.createClientSession(clientConfiguration)
    // The configured privileged password is prefixed with "wrong", so "p4ss" is sent as
    // "wrongp4ss\n"; the .get throws if no privileged password is configured.
    val expectedAccess = new RegexExpectExpression(shellConfig.privilegedMode.accessRequestRegex, s"${credentials.privilegedPassword.map("wrong" + _).get}\n")
    // When the device reports denial, the abort command is sent to leave the password exchange.
    val expectedDeny = new RegexExpectExpression(shellConfig.privilegedMode.accessDenyRegex, shellConfig.abortCommand)
    val client = factory.createSshClient(deviceIp, devicePort, clientConfiguration, sshSession)
    try {
      client.connect()
      val initialPrompt = client.getLastSeenPrompt
      // Need to account for cases where device is already in privilege mode.
      val newPromptRegex = Pattern.compile(s"(${Pattern.quote(initialPrompt)}|${shellConfig.privilegedMode.promptRegex.toString})")

      // The shell change ends on either prompt. For an initial prompt "router>", the pattern is
      // (\Qrouter>\E|<privileged regex>), so returning to the user prompt is also accepted.
      client.changeShell(shellConfig.privilegedMode.command, Seq[ExpectExpression](expectedAccess, expectedDeny).asJava, clientConfiguration.commandTimeout, newPromptRegex)

      val lastPrompt = client.getLastSeenPrompt
      // The test passes only if the device ended on exactly the starting prompt.
      verify(lastPrompt == initialPrompt, s"shell prompt:'${lastPrompt}' does not match initial prompt:'${initialPrompt}'")
      lastPrompt
    }
    finally {
      // Close the SSH connection.
      if (client.isConnected) {
        client.disconnect()
      }
    }
  }

  inform("abort command while in prompting to enter privileged credentials returns user prompt") {
    val shellConfig = loadDeviceShellConfiguration()
    val sshSession = factory.createClientSession(clientConfiguration)
    // Both responses are the abort command, so no password is ever sent in this probe.
    val expectedAccess = new RegexExpectExpression(shellConfig.privilegedMode.accessRequestRegex, shellConfig.abortCommand)
    val expectedDeny = new RegexExpectExpression(shellConfig.privilegedMode.accessDenyRegex, shellConfig.abortCommand)
    val client = factory.createSshClient(deviceIp, devicePort, clientConfiguration, sshSession)
    try {
      client.connect()
      val initialPrompt = client.getLastSeenPrompt
      val newPromptRegex = Pattern.compile(s"(${Pattern.quote(initialPrompt)}|${shellConfig.privilegedMode.promptRegex.toString})")

      client.changeShell(shellConfig.privilegedMode.command, Seq[ExpectExpression](expectedAccess, expectedDeny).asJava, clientConfiguration.commandTimeout, newPromptRegex)

      val lastPrompt = client.getLastSeenPrompt
      verify(lastPrompt == initialPrompt, s"shell prompt:'${lastPrompt}' does not match initial prompt:'${initialPrompt}'")
      lastPrompt
    }
    finally {
      // Close the SSH connection.
      if (client.isConnected) {
        client.disconnect()
      }
    }
  }

  private def loadDeviceShellConfiguration(): DeviceShellConfiguration = {
    val configSource = Source.fromFile(shellConfigurationPath)
    // Unlike the check block, .get throws a parse failure straight into the calling block.
    DeviceShellConfigurationParser.readShellConfigurationYaml(try configSource.mkString finally configSource.close()).get
  }

  private def sshClientConfiguration(): SshClientConfiguration = {
    // Durations are converted to milliseconds: 30 seconds becomes 30000, and 2 minutes becomes
    // 120000.
    SshClientConfiguration(
      serverAddress = deviceIp.getHostAddress,
      serverPort = devicePort,
      credentials = credentials,
      sshServerKeyVerifier = null,
      ptyConfigurations = Seq(),
      maxConnectionTimeout = ShellConfigurationTester.CONNECTION_TIMEOUT.toMillis,
      sessionIdleTimeout = ShellConfigurationTester.SESSION_IDLE_TIMEOUT.toMillis,
      commandTimeout = ShellConfigurationTester.COMMAND_EXECUTION_TIMEOUT.toMillis)
  }
}

/**
 * These fixed timeouts are read only when sshClientConfiguration builds the shared client
 * configuration.
 */
object ShellConfigurationTester {
  val CONNECTION_TIMEOUT: FiniteDuration = 30.seconds
  val SESSION_IDLE_TIMEOUT: FiniteDuration = 2.minutes
  val COMMAND_EXECUTION_TIMEOUT: FiniteDuration = 2.minutes
}
