/*
 * Parses the command line into a config, loads the command-runner section of the configuration,
 * sets log levels and runs the chosen action, turning its outcome into an exit status. Actions
 * compile a command file, parse given outputs with it, create or run test cases kept in a JSON
 * suite beside the source, test a shell configuration against a device, or run a full command in
 * its own actor system. Each action prints its own result and returns whether it succeeded. run
 * catches non-fatal exceptions from any of them.
 */
package com.daldatix.collector.commandrunner

import java.io.{File, PrintWriter}

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import ch.qos.logback.classic.{Level, LoggerContext}
import com.daldatix.apidata.collector.clients.{SshCredentials, SshKeyCredentials, SshUsernamePasswordCredentials}
import com.daldatix.collector.commandrunner.testing.CommandParsingTest._
import com.daldatix.collector.commandrunner.testing._
import com.daldatix.commands.dsl.CollectorCommandDslCompilerFactory
import com.daldatix.commands.{CollectorCommand, CollectorMonitoringCommand}
import com.daldatix.ssh.utils.{UsernamePasswordCredentials, SshKeyCredentials => KeyCredentials, SshCredentials => DeviceSshCredentials}
import com.daldatix.utils.common.boot.config.{TypesafeConfiguration, TypesafeConfigurationFactory}
import com.typesafe.scalalogging.Logger
import org.apache.commons.io.FilenameUtils
import org.slf4j.LoggerFactory
import spray.json._

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.io.Source
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/**
 * The command runner, a command line tool for executing collector commands (see [[CommandRunnerArgsParser]]):
 * `CommandRunner <action> [options] <args>...` (see the README).
 * It prints the result of the action and ends with status 0 on success, 1 on failure and 2 on wrong arguments.
 */
object CommandRunner {
  /**
   * Also names the configuration section, the console logger and the full command's actor system.
   */
  val AppName = "command-runner"

  /**
   * Where the test suites print their cases.
   */
  private val console = Logger(LoggerFactory.getLogger(AppName))

  def main(args: Array[String]): Unit = System.exit(run(args))

  /**
   * Runs the action the arguments name.
   *
   * @return the exit status
   */
  def run(args: Seq[String]): Int = new CommandRunnerArgsParser().parse(args) match {
    // No config means the arguments were rejected, hence status 2.
    case None => 2
    case Some(config) =>
      val settings = TypesafeConfigurationFactory.load().getConfig(AppName)
      // A level given on the command line wins over the log-level setting.
      applyLogging(config.logging.level.orElse(settings.getOptional[String]("log-level")))
      // A non-fatal exception from any action is printed and gives status 1; fatal errors
      // propagate.
      val succeeded = try runAction(config, settings) catch {
        case NonFatal(e) => println(s"${config.action.argName} failed: $e"); false
      }
      if (succeeded) 0 else 1
  }

  private def runAction(config: CommandRunnerConfig, settings: TypesafeConfiguration): Boolean = config.action match {
    case CommandRunnerAction.CompileOnly => compile(config.compileOnly.sourceFile)
    case CommandRunnerAction.ParseOnly => parse(config.parseOnly)
    // This guarded case must stay above the plain Test case, which would otherwise catch every
    // test action.
    case CommandRunnerAction.Test if config.test.createTest => createTestCase(config.test)
    case CommandRunnerAction.Test => runTestSuite(config.test)
    case CommandRunnerAction.ShellConfig =>
      val shell = config.testShell
      new ShellConfigurationTester(shell.configFile, shell.deviceIp, shell.devicePort, deviceCredentials(shell.credentials), settings, console).execute() == 0
    case CommandRunnerAction.FullCommand =>
      val system = ActorSystem(AppName, TypesafeConfigurationFactory.loadAkkaConfiguration(AppName))
      // The actor system exists only for this action. The finally block shuts its connection pools
      // and then terminates it, waiting at most a minute, even when the run throws.
      try new FullCommandRunner(config.fullCommand, settings)(system).run()
      finally Await.ready(Http(system).shutdownAllConnectionPools().flatMap(_ => system.terminate())(system.dispatcher), 1.minute)
  }

  /**
   * The level applies to every logger but the console of the test suites.
   */
  private def applyLogging(level: Option[String]): Unit = {
    // Assumes logback is the SLF4J backend; the cast fails otherwise.
    val context = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]
    level.foreach(level => context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).setLevel(Level.toLevel(level)))
    // Set on the console logger itself, so its INFO output survives a stricter root level such as
    // warn.
    context.getLogger(AppName).setLevel(Level.INFO)
  }

  def compileFile(file: File): Try[CollectorCommand] =
    // A file that cannot be read becomes a Failure, just like a compile error.
    Try(readFile(file)).flatMap(CollectorCommandDslCompilerFactory.createFullCompiler().compile(_))

  private def compile(file: File): Boolean = compileFile(file) match {
    case Success(command) =>
      val meta = command.meta
      println(s"${meta.name}: ${meta.commandType.name} command (${meta.description})")
      println(s"  requires: ${meta.tagRequirements}")
      command match {
        case monitoring: CollectorMonitoringCommand => monitoring.meta.interval.foreach(interval => println(s"  interval: $interval"))
        case _ =>
      }
      command.steps.zipWithIndex.foreach { case (step, i) => println(s"  step ${i + 1}: ${step.remote}") }
      true
    case Failure(e) =>
      println(s"$file: compilation failed: ${e.getMessage}")
      false
  }

  private def parse(config: ParseOnlyActionConfig): Boolean = {
    // An input string given on the command line takes precedence over the input file.
    val input = CommandParsingInput.fromRaw(config.inputString.getOrElse(readFile(config.inputFile.get)))
    compileFile(config.sourceFile).flatMap(CommandParsingRunner.run(_, input, config.timeout)).map(_.toJson.prettyPrint) match {
      case Success(result) => println(result); true
      case Failure(e) => println(s"parse failed: ${e.getMessage}"); false
    }
  }

  /**
   * The test suite of a command file lies beside it: `cpu.ind` has `cpu.test.json`.
   */
  def testSuiteFile(sourceFile: File): File =
    // Only the last extension is dropped, so a/b.v2.ind gives a/b.v2.test.json. A relative path is
    // resolved against the working directory.
    new File(sourceFile.getAbsoluteFile.getParentFile, FilenameUtils.getBaseName(sourceFile.getName) + ".test.json")

  /**
   * Parses the input file with the command and puts the case, with the result, into the suite (replacing a case of
   * the same name).
   */
  private def createTestCase(config: TestActionConfig): Boolean = {
    val name = config.testCase.get
    val input = CommandParsingInput.fromRaw(readFile(config.inputFile.get))
    val suiteFile = testSuiteFile(config.sourceFile)
    val created = for {
      command <- compileFile(config.sourceFile)
      result <- CommandParsingRunner.run(command, input, config.timeout)
      // A missing suite starts empty, but an existing one that fails to read stops the creation.
      // The file is written only after compiling, running and reading all succeed.
      suite <- if (suiteFile.exists()) readSuite(suiteFile) else Success(CommandParsingTest(Set()))
    } yield {
      val testCase = CommandParsingTestCase(name, input, result)
      // Filtering by name before adding makes a new case replace an old one of the same name.
      writeFile(suiteFile, CommandParsingTest(suite.cases.filterNot(_.name == name) + testCase).toJson.prettyPrint)
      s"test case '$name' written to $suiteFile, expecting:\n${result.toJson.prettyPrint}"
    }
    created match {
      case Success(message) => println(message); true
      case Failure(e) => println(s"test create failed: ${e.getMessage}"); false
    }
  }

  /**
   * Runs every case of the suite, or the one named, printing OK or FAILED for each and the totals.
   */
  private def runTestSuite(config: TestActionConfig): Boolean = {
    val suiteFile = testSuiteFile(config.sourceFile)
    val failed = for {
      command <- compileFile(config.sourceFile)
      suite <- readSuite(suiteFile)
      // With no case name every case is kept, and sorting by name gives a stable run order.
      cases = suite.cases.toSeq.filter(testCase => config.testCase.forall(_ == testCase.name)).sortBy(_.name)
      _ <- if (cases.nonEmpty) Success(()) else Failure(new NoSuchElementException(s"no test case ${config.testCase.getOrElse("")} in $suiteFile"))
    } yield new CommandParsingTestSuite(command, cases, config.timeout, console).execute()
    failed match {
      // Success requires execute to return 0, as with the shell tester.
      case Success(count) => count == 0
      case Failure(e) => println(s"test run failed: ${e.getMessage}"); false
    }
  }

  private def readSuite(file: File): Try[CommandParsingTest] = Try(readFile(file).parseJson.convertTo[CommandParsingTest])

  /**
   * The SSH library's form of the credentials the parser read.
   */
  private def deviceCredentials(credentials: SshCredentials): DeviceSshCredentials = credentials match {
    case SshUsernamePasswordCredentials(username, password, privilegedPassword, _) => UsernamePasswordCredentials(username, password, privilegedPassword)
    case SshKeyCredentials(username, key, passphrase, privilegedPassword, _) => KeyCredentials(username, key, passphrase, privilegedPassword)
    case _ => null
  }

  private[commandrunner] def readFile(file: File): String = {
    val source = Source.fromFile(file)
    // The source is closed even when reading fails; Source.fromFile uses the default codec.
    try source.mkString finally source.close()
  }

  private def writeFile(file: File, text: String): Unit = {
    val writer = new PrintWriter(file)
    // PrintWriter creates or truncates the file, and println adds a final line separator.
    try writer.println(text) finally writer.close()
  }
}
