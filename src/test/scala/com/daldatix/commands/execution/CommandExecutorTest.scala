/*
 * Runs commands end to end through an SSH connector to the test device and checks what comes back.
 * The class body writes interface files onto the device before the connector is built. The
 * two-step monitoring command then shows that a variable from the first step fans the second step
 * out once per value. It also shows that a device tag reaches the parsers as a credentials
 * variable. execute builds a new executor for each call and returns the result of a successful
 * run; any other outcome throws. The recording tests capture the recorder's JSON output, both
 * through a logback appender and directly from a record context.
 */
package com.daldatix.commands.execution

import java.nio.file.Files

import ch.qos.logback.classic.{Level, Logger}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.apidata.metrics.DoubleMetric
import com.daldatix.commands._
import com.daldatix.commands.connectors.ssh.SshActor
import com.daldatix.commands.connectors.ssh.SshActor.{SshConnectionDetails, SshProtocol}
import com.daldatix.commands.connectors.{ConnectorProtocol, ConnectorRef, ConnectorsTestKit}
import com.daldatix.commands.parsing._
import com.daldatix.commands.execution.CommandProcessing.CollectorCommandStepWithVariables
import com.daldatix.commands.recording.{CommandFinishStatusCodes, CommandRecordContext, SiftCommandRecorder}
import com.daldatix.commands.remote.{CopyOperationEntry, SshOperation, UndesignatedCopyOperation}
import com.daldatix.ssh.utils.SshTestDevice
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory
import spray.json._

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.util.Try

class CommandExecutorTest extends ConnectorsTestKit {

  Files.createDirectories(SshTestDevice.root.resolve("ifaces"))
  // These files make "ls ifaces" print eth0 and eth1, and "cat" of each print 5 and 7. They must
  // exist before the commands run.
  Seq("eth0" -> "5", "eth1" -> "7").foreach { case (name, load) => Files.write(SshTestDevice.root.resolve(s"ifaces/$name"), load.getBytes) }

  private val ssh = connected(new ConnectorRef(SshProtocol, system.actorOf(SshActor.props(sshConfiguration(), measurer))),
    SshConnectionDetails(Set(sshCredentials)))
  /**
   * The api-key entry in the last map is what the load parser later reads as credentials.api-key.
   */
  private val device = DeviceInfo("d1", "dev", SshTestDevice.Address, Map(), Map("api-key" -> "k-1"))

  /** The interfaces, one a line, become the dynamic variable `iface`. */
  private val interfaces = new MonitoringParser[String] {
    // Each output line becomes one value of iface, so the sample listing gives the set {eth0,
    // eth1}.
    override def parse(data: String, time: Long, vars: Map[String, String]) = Try(MonitoringParserResult(Set(), Map("iface" -> data.split("\n").toSet)))
    override def parsedVariablesKeys: Set[String] = Set("iface")
  }
  /** One load metric tagged with the interface and the API key the parsers get. */
  private val load = new MonitoringParser[String] {
    override def parse(data: String, time: Long, vars: Map[String, String]) =
      // A missing variable or output that is not a number throws inside the Try, so parse returns
      // a Failure.
      Try(MonitoringParserResult(Set(DoubleMetric(Map("iface" -> vars("iface"), "key" -> vars("credentials.api-key")), data.toDouble, time)), Map()))
    override def parsedVariablesKeys: Set[String] = Set()
  }
  private val monitoring = CollectorMonitoringCommand(CollectorMonitoringCommandMetadata("if-load", "", EmptyRequirement, None, resourceCommand = false),
    Seq(CollectorMonitoringCommandStep(SshOperation("ls ifaces"), interfaces), CollectorMonitoringCommandStep(SshOperation("cat ifaces/@iface@"), load)))

  private def execute(command: CollectorCommand, recorder: Option[SiftCommandRecorder] = None,
                      connectors: Map[ConnectorProtocol, ConnectorRef] = Map(SshProtocol -> ssh)): CommandExecutionResult = {
    // The actor name includes the command name, so the two commands run in one test get distinct
    // executors.
    val executor = CommandExecutor.builder(measurer, recorder, Some(20.seconds), None, measurer).build(system, s"executor-${command.meta.name}")
    // The command must finish within 30 seconds, and any result other than success throws an
    // AssertionError holding its text.
    await(executor.execute(connectors, command, device, 30.seconds)) match {
      case CollectionCommandSuccess(_, _, result) => result
      case failure => throw new AssertionError(failure.toString)
    }
  }

  @Test
  def twoStepCommandFansOutItsSecondStepAndReturnsMetricsOrTags(): Unit = {
    val before = System.currentTimeMillis()
    val result = execute(monitoring).asInstanceOf[MonitoringCommandExecutionResult]
    // One metric is expected per interface: the eth0 file gives 5.0 and the eth1 file gives 7.0.
    assertEquals(Set("eth0" -> 5.0, "eth1" -> 7.0), result.metrics.map(m => m.tags("iface") -> m.value))
    assertEquals(Set("k-1"), result.metrics.map(_.tags("key")))
    // The recorded start time cannot be earlier than the call, and the end time cannot be earlier
    // than the start.
    assertTrue(before <= result.startTime && result.startTime <= result.endTime)

    val tags = new InterrogationParser[String] {
      override def parse(data: String, time: Long, vars: Map[String, String]) = Try(InterrogationParserResult(Map("os" -> data.trim), Map()))
      override def parsedVariablesKeys: Set[String] = Set()
    }
    // A one-step interrogation gives its tags directly; the parser trims the echoed line to
    // "dev-os".
    assertEquals(Map("os" -> "dev-os"), execute(CollectorInterrogationCommand(CollectorInterrogationCommandMetadata("os", "", EmptyRequirement),
      Seq(CollectorInterrogationCommandStep(SshOperation("echo dev-os"), tags)))).asInstanceOf[InterrogationCommandExecutionResult].tags)
  }

  @Test
  def recorderRecordsEachCommandsStepsAsJson(): Unit = {
    val logger = LoggerFactory.getLogger("command-recording-test").asInstanceOf[Logger]
    val events = new ListAppender[ILoggingEvent]
    events.start()
    logger.addAppender(events)
    // The appender collects the events in memory, and the INFO level keeps the recorder's events
    // from being filtered out.
    logger.setLevel(Level.INFO)

    execute(monitoring, Some(new SiftCommandRecorder(logger)))
    // Each captured log message is parsed as a JSON object so its fields can be compared.
    val recorded = events.list.asScala.map(_.getFormattedMessage.parseJson.asJsObject.fields)
    // A single record is expected for the whole command, although three remote requests ran.
    assertEquals(Seq(JsString("if-load")), recorded.map(_("commandName")))
    assertEquals(JsString("Monitoring"), recorded.head("commandType"))
    assertEquals(JsString("Success"), recorded.head("commandFinishStatus"))
    // The steps list holds the fanned-out requests with @iface@ already replaced by each interface
    // name.
    assertEquals(Set("ls ifaces", "cat ifaces/eth0", "cat ifaces/eth1"), recorded.head("steps").asInstanceOf[JsArray].elements
      .map(_.asJsObject.fields("remoteRequest")).collect { case JsString(request) => request }.toSet)
  }

  @Test
  def recordContextRecordsACopyStep(): Unit = {
    var recorded = ""
    // The callback keeps only the latest event text, and that is what the assertion reads.
    val context = new CommandRecordContext((_, event) => recorded = event, "backup", CollectorCommandType.Backup, device.ipAddress)
    val copy = UndesignatedCopyOperation(Seq(CopyOperationEntry("/running.cfg", mandatory = true, deleteOnCopy = false, recursive = false)), None)
    // A copy operation paired with a monitoring parser is recorded under the copy protocol, with
    // the entry path as its request.
    context.appendStepResult(CollectorCommandStepWithVariables(CollectorMonitoringCommandStep(copy, load)), device.tags, "copied", 1.second)
    context.finishRecordData(CommandFinishStatusCodes.CommandSuccess)
    assertTrue(recorded, recorded.contains(""""protocol":"copy","remoteRequest":"/running.cfg""""))
  }
}
