/*
 * Runs the `full` action against one device, in the order the collector would. It compiles the
 * `.ind` sources, starts only the connectors that the compiled steps need, and applies an optional
 * shell configuration over SSH. It then interrogates the device round by round until no unrun
 * interrogation command matches, and runs the monitoring and backup commands that match the final
 * tags. One `execute` closure prints every result and counts failures, and `run` returns true only
 * when that count stays at zero.
 */
package com.daldatix.collector.commandrunner

import java.io.File

import akka.actor.ActorSystem
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.{Level, LoggerContext}
import ch.qos.logback.core.FileAppender
import com.daldatix.apidata.collector.clients.{ApiKey, CredentialSet, CredentialSetSubnet}
import com.daldatix.apidata.dataobjects.net.Subnet
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.commandrunner.testing.CommandParsingTest.CommandExecutionResultJsonFormat
import com.daldatix.commands._
import com.daldatix.commands.connectors.http.HttpActor.HttpProtocol
import com.daldatix.commands.connectors.ssh.SshActor.SshProtocol
import com.daldatix.commands.connectors.ssh.SshConfiguration
import com.daldatix.commands.connectors.messages.{ConfigurationApplied, ConfigureFailed}
import com.daldatix.commands.connectors.{ConnectorProtocol, ConnectorRef, ConnectorsConfigurationParameters, ConnectorsFactory, ConnectorsStarter}
import com.daldatix.commands.execution._
import com.daldatix.commands.knowledge.CollectorCommands
import com.daldatix.commands.knowledge.shell.DeviceShellConfigurationParser
import com.daldatix.commands.recording.{CommandRecorder, SiftCommandRecorder}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.{ActiveMetricMeasurer, MetricMeasurer}
import org.slf4j.LoggerFactory
import spray.json._

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/**
 * The `full` action: runs commands against a device as the collector does. It connects to the device with the given
 * credentials, interrogates it until no new tags come, then runs the monitoring and backup commands that match its
 * tags, printing each result.
 *
 * @param config   the action's arguments
 * @param settings the command runner's configuration section
 */
class FullCommandRunner(config: FullCommandActionConfig, settings: TypesafeConfiguration)(implicit system: ActorSystem) {
  /**
   * Implicit so that the connectors factory and both command executors report their metrics to the
   * same measurer.
   */
  private implicit val measurer: MetricMeasurer = new ActiveMetricMeasurer
  /**
   * The textual address serves as the device's id, name and address, as its credentials subnet,
   * and as the recording file name.
   */
  private val ip = config.ip.getHostAddress
  private val commandTimeout = settings.getDuration("command-timeout")

  /**
   * @return whether a connector connected and every command that ran succeeded
   */
  def run(): Boolean = {
    val commands = new CollectorCommands(compileSources())
    val shellConfiguration = config.shellConfigSource.map(file => DeviceShellConfigurationParser.readShellConfigurationYaml(CommandRunner.readFile(file)).get)

    // The protocols come from every step of every compiled command, so only connectors some
    // command can use are started; with no compiled commands nothing is started and `run` returns
    // false.
    val connectors = connect(commands.getAll().flatMap(_.steps.map(_.remote.protocol)))
    var failures = 0
    shellConfiguration.foreach { shell =>
      // Only the SSH connector takes a shell configuration; if SSH did not connect, the
      // configuration is silently not applied.
      connectors.get(SshProtocol).foreach(ssh => Await.result(ssh.configure(shell), commandTimeout) match {
        case ConfigurationApplied(_) => println(s"shell configuration ${shell.name}: applied")
        case ConfigureFailed(_, reason) => failures += 1; println(s"shell configuration ${shell.name}: FAILED - $reason")
      })
    }
    // This check comes after the shell step, which does nothing when the map is empty, and before
    // any executor actor is created.
    if (connectors.isEmpty) return false

    def executor(recorder: Option[CommandRecorder], name: String) =
      CommandExecutor.builder(measurer, recorder, Some(commandTimeout), None, measurer).build(system, name)
    val commandExecutor = executor(recorder(), "command-executor")
    // Backups go into <backup-out>; the recording takes SSH and HTTP steps only.
    lazy val backupExecutor = executor(None, "backup-executor")
    def execute(command: CollectorCommand, tags: Map[String, String], executor: CommandExecutor = commandExecutor): Option[CommandExecutionResult] = {
      val device = DeviceInfo(ip, ip, ip, Map(), tags)
      // The executor gets commandTimeout + 10 s and the Await waits 5 s longer, so the executor's
      // own deadline can report before the Await throws; a thrown timeout or any other exception
      // becomes a `Left` and counts as a failure.
      val result = Try(Await.result(executor.execute(connectors, command, device, commandTimeout + 10.seconds), commandTimeout + 15.seconds)) match {
        case Success(CollectionCommandSuccess(_, _, result)) => Right(result)
        case Success(CollectionCommandFailure(_, _, failure)) => Left(failure.getMessage)
        case Failure(e) => Left(e.toString)
      }
      val typeName = command.meta.commandType.name.toLowerCase
      result match {
        // Backup results print their raw `result`; every other result type is printed as compact
        // JSON.
        case Right(backup: BackupCommandExecutionResult[_]) => println(s"$typeName ${command.meta.name}: ${backup.result}")
        case Right(other) => println(s"$typeName ${command.meta.name}: ${other.toJson.compactPrint}")
        case Left(message) => failures += 1; println(s"$typeName ${command.meta.name}: FAILED - $message")
      }
      // Failures yield None, so a failed interrogation command adds no tags.
      result.right.toOption
    }

    // `execute(_, _)` keeps the default `commandExecutor`, so interrogation steps are recorded
    // while backups are not.
    val tags = interrogate(commands, initialTags(connectors.keySet), execute(_, _))
    println(s"tags: ${tags.toSeq.sorted.map { case (k, v) => s"$k=$v" }.mkString(", ")}")
    // Commands are sorted by name so that runs print in the same order every time.
    commands.getMonitoring(tags).toSeq.sortBy(_.meta.name).foreach(execute(_, tags))
    config.backupDirectory.map(new File(_)) match {
      case Some(directory) => commands.getBackup(tags).toSeq.sortBy(_.meta.name).foreach { command =>
        // Each backup command gets its own folder, `<backup-out>/<command name>`, created
        // beforehand, and the copies are designated into it.
        val target = new File(directory, command.meta.name)
        target.mkdirs()
        execute(CommandExecutor.designateCopies(command, target.toURI), tags, backupExecutor)
      }
      case None => commands.getBackup(tags).foreach(command => println(s"backup ${command.meta.name}: skipped (no <backup-out> given)"))
    }
    failures == 0
  }

  /**
   * The commands of every `*.ind` file of the sources (files, or folders searched to any depth).
   */
  private def compileSources(): Set[CollectorCommand] = {
    def files(file: File): Seq[File] =
      // Directories are listed by name and searched recursively, and only `.ind` files are kept
      // from them; a path given directly as a source is kept whatever its extension.
      if (file.isDirectory) file.listFiles().toSeq.sortBy(_.getName).flatMap(files).filter(_.getName.endsWith(".ind")) else Seq(file)

    // A source that fails to compile is printed and dropped, so the run goes on with the others
    // and this does not count as a failure.
    config.source.toSeq.flatMap(files).flatMap { file =>
      CommandRunner.compileFile(file) match {
        case Success(command) => Some(command)
        case Failure(e) => println(s"$file: compilation failed: ${e.getMessage}"); None
      }
    }.toSet
  }

  /**
   * Starts the connectors of the given protocols with the credentials of the device and prints which connected.
   */
  private def connect(protocols: Set[ConnectorProtocol]): Map[ConnectorProtocol, ConnectorRef] = {
    val credentialsManager = new CredentialsManager()
    // The prefix covers the whole address, 4 bytes × 8 = /32 for IPv4 or 16 × 8 = /128 for IPv6,
    // so the credential set's subnet matches only this device.
    val prefixLength = config.ip.getAddress.length * 8
    credentialsManager.placeCredentials(Seq(CredentialSet(Some(1L), Seq(CredentialSetSubnet(Subnet(s"$ip/$prefixLength"))), config.credentials)))

    val parameters = ConnectorsConfigurationParameters(
      httpPort = None,
      httpsPort = config.ports.get(HttpProtocol),
      sshTimeout = settings.getDuration(SshConfiguration.DEFAULT_SSH_CONNECTION_TIMEOUT).toMillis,
      sshPort = config.ports.getOrElse(SshProtocol, SshConfiguration.DEFAULT_SSH_PORT))
    val starter = new ConnectorsStarter(credentialsManager, new ConnectorsFactory(CollectionProperties(), settings, measurer))
    // Start failures come back in `started.failed` rather than failing the future; only the
    // Await's `connect-timeout` makes this throw.
    val started = Await.result(starter.start(ip, ip, protocols, parameters, system), settings.getDuration("connect-timeout"))

    started.succeeded.keys.map(_.name).toSeq.sorted.foreach(name => println(s"connector $name: connected"))
    started.failed.toSeq.sortBy(_._1.name).foreach { case (protocol, failure) => println(s"connector ${protocol.name}: FAILED - ${failure.reason}${failure.cause.map(" " + _.getMessage).getOrElse("")}") }
    // Only connected protocols are returned, and these keys also become the protocol tags in
    // `initialTags`.
    started.succeeded.map { case (protocol, connection) => protocol -> connection.connector }
  }

  /**
   * The tags a device has before its interrogation: its address, the api key, the injected tags and one tag for
   * each connected protocol.
   */
  private def initialTags(protocols: Set[ConnectorProtocol]): Map[String, String] =
    // With `++` a later key replaces an earlier one: an injected tag that reuses the address or
    // api-key name replaces it, and a protocol tag replaces an injected tag of the same name.
    Map(GlobalVariablesNames.IP_ADDR_TAG -> ip) ++
      config.credentials.collectFirst { case key: ApiKey => GlobalVariablesNames.API_KEY_TAG -> key.key } ++
      config.tagsInjected ++
      protocols.map(_.name -> "true")

  /**
   * Runs the interrogation commands that match the tags, adding the tags they find, until no new command matches.
   */
  private def interrogate(commands: CollectorCommands, initial: Map[String, String],
                          execute: (CollectorCommand, Map[String, String]) => Option[CommandExecutionResult]): Map[String, String] = {
    // Commands are remembered by name, not by value, so each name runs at most once; this also
    // ends the loop, since every round adds at least one new name.
    var tags = initial
    var done = Set[String]()
    var next = commands.getInterrogation(tags)
    while (next.nonEmpty) {
      done ++= next.map(_.meta.name)
      // For example, round one runs A (it needs `ssh=true`) and finds `vendor=x`; round two then
      // runs B, which needs `vendor=x`; A is filtered out and never runs again.
      val found = next.toSeq.sortBy(_.meta.name).flatMap(execute(_, tags)).collect { case r: InterrogationCommandExecutionResult => r.tags }
      // Tags found later replace earlier values of the same key, including the initial tags.
      tags = found.foldLeft(tags)(_ ++ _)
      next = commands.getInterrogation(tags).filterNot(command => done(command.meta.name))
    }
    tags
  }

  /**
   * With `--record`, a recorder that appends each command's recording to `<record-out>/<ip>.json`.
   */
  private def recorder(): Option[CommandRecorder] = if (!config.recordingCommandEnabled) None else {
    val directory = config.recordingCommandLogsPath.getOrElse(settings.getString("record-out"))
    val context = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]
    val encoder = new PatternLayoutEncoder
    encoder.setContext(context)
    // Each recording is written as its bare message followed by a newline, with no time stamp or
    // level.
    encoder.setPattern("%msg%n")
    encoder.start()
    val appender = new FileAppender[ILoggingEvent]
    appender.setContext(context)
    appender.setFile(new File(directory, s"$ip.json").getPath)
    appender.setEncoder(encoder)
    appender.start()
    val logger = context.getLogger("command-runner.recording")
    // Not additive, so recordings reach only this file and not the appenders of the root logger.
    logger.setAdditive(false)
    logger.setLevel(Level.INFO)
    logger.addAppender(appender)
    println(s"recording into ${appender.getFile}")
    Some(new SiftCommandRecorder(logger))
  }
}
