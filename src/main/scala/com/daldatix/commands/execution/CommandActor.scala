package com.daldatix.commands.execution

import java.net.URI

import akka.actor.{ActorRef, Cancellable, Props}
import akka.pattern.pipe
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.commands.{CollectorBackupCommand, CollectorCommand}
import com.daldatix.commands.connectors.{ConnectorProtocol, ConnectorRef}
import com.daldatix.commands.connectors.messages.Execute
import com.daldatix.commands.execution.CommandActor.{CommandTimeout, ExecuteCommand}
import com.daldatix.commands.execution.CommandProcessing.CollectorCommandStepWithVariables
import com.daldatix.commands.recording.{CommandFinishStatusCodes, CommandRecordContext, CommandRecorder, CommandRecordingSupport}
import com.daldatix.commands.remote.UndesignatedCopyOperation
import com.daldatix.utils.common.akka.{ActorHelper, CustomActorRef, CustomActorRefBuilder, DaldatixActor}
import com.daldatix.utils.common.insight.InsightsLogger
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.instrument.measures.metrics.Timer
import com.daldatix.utils.common.logging.DeviceLogging

import scala.concurrent.Future
import scala.concurrent.duration._

/**
 * Executes commands, that may consist of several steps, by sending them to a {@link CommandActor}.
 */
class CommandExecutor private(protected val delegate: ActorRef) extends CustomActorRef {

  /**
   * @param timeout the time to wait for the result of the command execution.
   */
  def execute(connectors: Map[ConnectorProtocol, ConnectorRef], command: CollectorCommand, device: DeviceInfo, timeout: FiniteDuration): Future[CollectionCommandResultMessage] = {
    // This timeout bounds only the wait for the reply; the actor's own CommandTimeout comes from
    // the timeout given to the builder.
    withResponse[CollectionCommandResultMessage](ExecuteCommand(connectors, command, device), timeout)
  }

}

object CommandExecutor {
  /**
   * Creates a builder for command executors that are backed by a {@link CommandActor}.
   */
  def builder(commandsMeasurer: MetricMeasurer,
              recorder: Option[CommandRecorder],
              timeout: Option[FiniteDuration],
              insightsLogger: Option[InsightsLogger],
              generalMeasurer: MetricMeasurer): CustomActorRefBuilder[CommandExecutor] = {
    // Each call of the factory creates a new CommandActor that shares the given measurers,
    // recorder and logger.
    val commandFactory = () => new CommandActor(commandsMeasurer, recorder, timeout, insightsLogger)(generalMeasurer)
    CustomActorRefBuilder(commandFactory)(new CommandExecutor(_))
  }

  /**
   * Designates the copy steps of a backup command into the target folder (an absolute file URI), as the copy
   * connector runs only designated copies; other commands come back unchanged.
   */
  def designateCopies(command: CollectorCommand, target: URI): CollectorCommand = command match {
    case backup: CollectorBackupCommand => backup.copy(steps = backup.steps.map(step => step.remote match {
      case copy: UndesignatedCopyOperation => step.copy(remote = copy.designate(target))
      case _ => step
    }))
    case other => other
  }
}

/**
 * Executes a command on a device. Once this actor receives a request to execute a command, it changes its
 * behavior (see {@link waitingForResult}) until the result of the command returns from the {@link ResultsHandler}.
 * While waiting, a {@link CommandTimeout} message that arrives after the configured timeout is forwarded to the handler.
 *
 * The time it takes the command to execute is measured with the {@link commandsMeasurer}.
 *
 * @example{{{
 * implicit val system = ActorSystem("mySystem")
 * val myCommandActor = system.actorOf(CommandActor.props(EmptyMeasurer, None, None))
 * }}}
 */
class CommandActor(commandsMeasurer: MetricMeasurer,
                   recorder: Option[CommandRecorder],
                   timeout: Option[FiniteDuration],
                   insightsLogger: Option[InsightsLogger])(implicit val metricMeasurer: MetricMeasurer) extends DaldatixActor with CommandProcessing with CommandRecordingSupport with DeviceLogging {
   implicit val system = context.system
   /**
    * Akka's dispatcher lookup throws if this dispatcher is not configured; pipeTo and the timeout
    * scheduler both run on it.
    */
   implicit val executionContext = system.dispatchers.lookup("akka.dispatchers.commands-dispatcher")

   var timer : Option[Timer] = None
   var timeoutTask : Option[Cancellable] = None
   var numOfExecutions : Long = 0

   /**
    * Communicates with the actor that uses this actor and gets messages from it.
    * This is the actor's implementation of the {@link akka.actor.Actor#receive}.
    * Besides using it to communicate with other actors it is also using it to change it's behavior for a different
    * types of expected messages.
    */
   override def receive = {
      case ExecuteCommand(connectors, cmd, device) => {
         // Make sure all connectors used by the commands exist
         val missingProtocols = missingUsedProtocolConnectors(connectors, cmd)
         // The connector check runs before the timer starts and before recording begins, so a
         // command rejected here is neither timed nor recorded.
         if(missingProtocols.nonEmpty) {
            // we have one or more protocols for which we don't have a connector.
            // in this case we'll fail the entire command
            reportMissingProtocolConnectors(cmd, device, missingProtocols)
         } else {
            val recordContext = getRecordContext(recorder, cmd, device.ipAddress)

            timerStart(cmd, device)
            startCommandExecution(connectors, cmd, device, recordContext)
         }
      }
   }

   /**
    * The behavior of this actor while it is waiting for a result of the command execution.
    * The behavior is switched with {@link changeState}.
    */
   def waitingForResult(handler: ActorRef, replyTo: ActorRef, recordContext: Option[CommandRecordContext]) : Receive = {
      case collectionResult: CollectionCommandResultMessage => {
         handleResult(replyTo, collectionResult, recordContext)
         // Returning to idle lets the next ExecuteCommand be accepted; while waiting, a new
         // ExecuteCommand matches no case.
         changeState(receive, "receive")
      }
      case CommandTimeout => {
         // The handler decides what a timeout means; this actor keeps waiting until it receives a
         // result message.
         handler ! CommandTimeout
      }
   }

   def handleResult(replyTo: ActorRef, result: CollectionCommandResultMessage, recordContext: Option[CommandRecordContext]): Unit = {
      result match {
         case s : CollectionCommandSuccess => {
            timerFinish()
            recordContext.foreach(_.finishRecordData(CommandFinishStatusCodes.CommandSuccess))
         }
         case f : CollectionCommandFailure => {
            // A failed run drops the timer without stopping it, so only successful executions are
            // recorded by the timer.
            timer = None
            recordContext.foreach(_.finishRecordData(CommandFinishStatusCodes.CommandFailure))
         }
      }

      // receive has no case for CommandTimeout, so a timeout delivered after returning to idle
      // would go unhandled.
      cancelTimeoutMessage()

      replyTo ! result
   }

   /**
    * Fails the command because connectors are missing for some of the protocols it uses.
    */
   private def reportMissingProtocolConnectors(cmd: CollectorCommand, device: DeviceInfo, missingProtocols: Set[ConnectorProtocol]): Unit = {
      val msg = s"Required connector(s) for protocol(s) are missing '${missingProtocols.map(_.name).mkString(", ")} for executing command '${cmd.meta.name}'"
      sender() ! new CollectionCommandFailure(device, cmd, new com.daldatix.commands.CommandFailure(cmd.meta.name, msg))
   }

   /**
    * Starts the execution of the command.
    */
   private def startCommandExecution(connectors: Map[ConnectorProtocol, ConnectorRef], cmd: CollectorCommand, device: DeviceInfo, recordContext: Option[CommandRecordContext]) = {
      // The first step runs here; the remaining steps are handed to the ResultsHandler, which
      // drives them.
      val steps = cmd.steps.map(x => CollectorCommandStepWithVariables(x)).toList
      // This is None only when the command has no steps.
      val maybeRequest = steps.headOption.map(step => Execute(step.step.remote, cmd.meta.name, step.variables, device.tags))

      deviceLog(device).info("Starting command '{}'", cmd.meta.name)

      maybeRequest match {
         case None =>
            val msg = s"Executor Could not extract operation for command ${cmd.meta.name} on device: ${device.fullName}"
            // With no steps, the reply goes out immediately and the actor stays idle, so there is
            // no timeout task to cancel.
            handleResult(sender(), new CollectionCommandFailure(device, cmd, new com.daldatix.commands.CommandFailure(cmd.meta.name, msg)), recordContext)
         case Some(request) =>
            // create a child result handler for this command execution
            numOfExecutions += 1
            // Child actor names must be unique among siblings, so the per-actor execution counter
            // is appended to the name.
            val handler = context.actorOf(
               ResultsHandler.props(connectors, steps.head, steps.tail, device, System
                  .currentTimeMillis(), Nil, cmd, Nil, recordContext, self, insightsLogger),
               name = s"HandlerFromCommand-${ActorHelper.validateName(request.commandName)}-${numOfExecutions}")

            // The lookup cannot fail here: receive only reaches this path after
            // missingUsedProtocolConnectors found a connector for every step's protocol.
            val connector = connectors(request.operation.protocol)

            connector.execute(request).pipeTo(handler)

            // update the state to wait for a result to return on this command execution
            changeState(waitingForResult(handler, sender(), recordContext), "waitingForResult")

            // create the timeout timer to send a timeout message to this actor
            timeoutTask = timeout.map(x => context.system.scheduler.scheduleOnce(x)(self ! CommandTimeout)(executionContext))
      }
   }

   /**
     * Goes through all the steps of a command and finds out which protocols are used.
     * It then compares the used protocol list with the connectors we have and returns
     * the set of protocols for which no connector exists.
     * @return The set of used protocols for which no connector is available. Empty set if all used protocols have connectors.
     */
   private def missingUsedProtocolConnectors(connectors: Map[ConnectorProtocol, ConnectorRef], cmd: CollectorCommand) = {
      // get the protocols used in this command, keeping only those for which we don't have connectors
      cmd.steps.map(_.remote.protocol).filterNot(connectors.contains).toSet
   }

   /**
    * Cancels the task for sending the {@link CommandTimeout} message.
    */
   private def cancelTimeoutMessage(): Unit = {
      timeoutTask.foreach(x => x.cancel())
      // remove the reference to it
      timeoutTask = None
   }

   // region > Time Measurements
   /**
    * Start counting the time it take for the command to finish the execution.
    */
   private def timerStart(cmd: CollectorCommand, device: DeviceInfo): Unit = {
      // Timers are keyed per device and command, so the same command on different devices is
      // measured separately.
      val timerName = s"${device.fullName}-${cmd.meta.name}"
      // Option turns a null timer context into None, which timerFinish then skips.
      timer = Option(commandsMeasurer.getTimer(timerName).time())
   }

   private def timerFinish(): Unit = {
      timer.foreach(x => x.stop())
   }
   // endregion
}

object CommandActor {

   def props(commandsMeasurer: MetricMeasurer,
             recorder: Option[CommandRecorder],
             insightsLogger: Option[InsightsLogger])(implicit metricMeasurer: MetricMeasurer): Props = {
      Props(
         // the default timeout is 10 minutes
         new CommandActor(commandsMeasurer, recorder, Some(10 minutes), insightsLogger))
   }

   def name(deviceId: String, operationName: String) = {
      val name = s"CommandActor-Device:$deviceId-Command:$operationName"
      ActorHelper.validateName(name)
   }

   object CommandTimeout

   case class ExecuteCommand(connectors: Map[ConnectorProtocol, ConnectorRef],
                             command: CollectorCommand,
                             device: DeviceInfo)
}
