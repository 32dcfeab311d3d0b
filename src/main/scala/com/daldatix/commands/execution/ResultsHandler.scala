package com.daldatix.commands.execution

import akka.actor.SupervisorStrategy.Stop
import akka.actor.{ActorRef, OneForOneStrategy, Props, SupervisorStrategy}
import akka.pattern.pipe
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.commands.GlobalVariablesNames.{API_KEY_TAG, CREDENTIALS_PREFIX}
import com.daldatix.commands.execution.CommandProcessing.CollectorCommandStepWithVariables
import com.daldatix.commands.connectors.messages._
import com.daldatix.commands.connectors.{ConnectorProtocol, ConnectorRef}
import com.daldatix.commands.execution.ObjectSizeFetcher.getObjectSizeInBits
import com.daldatix.commands.execution.ResultsHandler.{ParsingFailure, ResultProcessing}
import com.daldatix.commands.parsing.CollectorParserResult
import com.daldatix.commands.recording.CommandRecordContext
import com.daldatix.commands.remote._
import com.daldatix.commands.{CollectorCommand, CollectorCommandStep, CommandFailure}
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.insight.InsightsLogger
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.logging.DeviceLogging

import scala.concurrent.duration._
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
  * Main purpose of this Actor is to handle and wire-together multi-step commands' Connector Executions Results
  * @param connectors Connectors refferences e.g. ssh, http
  * @param currentStep The current Command step that the current Handler Actor is responsible for
  * @param next The next steps for Command execution
  * @param device Command's Target Device
  * @param stepTime The Scheduled Time of the Current Executed Step
  * @param stepsResults All Accumulated Results for Execution Steps
  * @param command A Wrapper Object for Command Execution, holding a reference to all command execution steps
  * @param commandStepsSize Accumulated Steps Output Size
  * @param recordContext A wrapper Object for Command Step Results Recording.
  * @param replyTo Upon Command Completion, messages are sent to this reference
  * @param insightsLogger Used for logging steps statistics and output insights
  */
class ResultsHandler[A](connectors: Map[ConnectorProtocol, ConnectorRef],
                        currentStep: CollectorCommandStepWithVariables[A],
                        next: List[CollectorCommandStepWithVariables[_]],
                        device: DeviceInfo,
                        stepTime: Long,
                        stepsResults: List[Try[CollectorParserResult]],
                        command: CollectorCommand,
                        commandStepsSize: List[Long],
                        recordContext: Option[CommandRecordContext],
                        replyTo: ActorRef,
                        insightsLogger: Option[InsightsLogger])(implicit val metricMeasurer: MetricMeasurer)
  extends DaldatixActor with CommandProcessing with DeviceLogging {

  import context._

  override val supervisorStrategy: SupervisorStrategy = setCustomSupervisionStrategy()

  override def receive: Receive = waitingForResults(Map.empty)

  override def initialState(): String = "waitingForResults"

  def waitingForResults(handlers: Map[ActorRef, Option[CollectionCommandResultMessage]]): Receive = {
    // On timeout, only pending children are marked as failed, and the results already received are
    // kept. With no children, the whole command fails directly.
    case CommandActor.CommandTimeout =>
      if (handlers.nonEmpty) {
        val updated = handlers.map {
          case (h, r) if r.isEmpty =>
            (h, Some(CollectionCommandFailure(device, command,
              new CommandFailure(command.meta.name, "command timeout"))))
          case (h, r) => (h, r)
        }
        sendResultsIfNoPending(handlers = updated)
      } else {
        sendResult(CollectionCommandFailure(device, command,
          new CommandFailure(command.meta.name, "command timeout")))
      }

    case m: CollectionCommandResultMessage =>
      // Results are keyed by sender, so a child's reply replaces its pending entry.
      val updated = handlers.updated(sender, Some(m))
      sendResultsIfNoPending(handlers = updated)
      changeState(waitingForResults(updated), "waitingForResults")

    // A connector failure ends this handler at once, without waiting for other results.
    case ConnectorExecutionFailed(_, _, _, _, r, c) =>
      val failure = new CommandFailure(command.meta.name, cause = c.orNull, message = r)
      sendResult(CollectionCommandFailure(device, command, failure))

    case ConnectorExecutionSucceeded(_, commandName, variables, duration, result) =>
    recordContext.foreach(_.appendStepResult(currentStep, device.tags, result.toString, duration))

    // The size is estimated before parsing and then added to the per-step size list passed to
    // later steps.
    val commandOutputSize = getObjectSizeInBits(result)
    val parseTimeStart = System.currentTimeMillis()

    // Parsing and analyzing Step Result
    val finalResult = Future {
      // On a duplicate key, the variables returned by the connector override the step's own
      // variables. The device's API key reaches the parsers under its built-in name.
      val aggVars = currentStep.variables ++ variables ++ device.tags.get(API_KEY_TAG).map(s"$CREDENTIALS_PREFIX.$API_KEY_TAG" -> _)
      deviceLog(device).debug("Parsing command '{}' , output: {}, aggVars size: {} values: {}",
        commandName, result, aggVars.size, aggVars)
      currentStep.step.parser.parse(result.asInstanceOf[A], stepTime, aggVars)
        .recoverWith { case x => Failure(ParsingFailure(s"[${device.ipAddress}] $commandName", result, x)) }
    }
      .map { res =>
        // The measured parse time also includes the delay before the Future was scheduled.
        logStepStatistics(commandOutputSize, currentStep.step.remote, parseTimeStart)
        res.flatMap(resolveParserResult(_, variables))
      }

    // Extracting dynamicVariables from result in order to inject them in following steps
    val dynamicVariables = finalResult.map {
      case Success(res) => res.dynamicVariables
      // A parse failure yields no dynamic variables. The Failure is still put into the results, so
      // ResultProcessing stops the command.
      case Failure(e) =>
        deviceLog(device).error(s"failed to parse results of command '$commandName'", e)
        Map.empty[String, Set[String]]
    }

    // Accumulating results of Command for passing to 'replyTo' Actor.
    val resultsF = finalResult.map(_ :: stepsResults)

    // Preparing Request Object for next Command Step, if such exists.
    val request: Future[List[Execute]] = next.headOption.map(_.step) match {
      case None =>
        Future.successful(List.empty)
      case Some(step) =>
        dynamicVariables.map { newVars =>
          createStepsWithVariables(step, newVars, currentStep.variables)
            .map(step => Execute(step.step.remote, command.meta.name, step.variables, device.tags))
        }
    }

    // Once all Futures Completed, send a 'ResultProcessing' Message to Self Actor.
    val allResults: Future[ResultProcessing] = for {
      request <- request
      results <- resultsF
      vars <- dynamicVariables
    } yield ResultProcessing(request, results, vars, commandOutputSize :: commandStepsSize)

    // sender() is read now, inside receive, so the piped ResultProcessing keeps the sender of the
    // connector result. Reading it inside a Future callback would not give that sender.
    allResults.pipeTo(self)(sender())

    case ResultProcessing(requests, parserResults, dynamicVariables, cmdStepsSize) =>
      // The command ends here when no next step remains, when the combinations produced no
      // requests, or when any accumulated step failed to parse. Otherwise one child handler is
      // spawned per request.
      if (requests.isEmpty || parserResults.exists(_.isFailure)) {
        val processedResults = getResults(device, command, parserResults, cmdStepsSize, stepTime)
        sendResult(processedResults)
      } else {
        // Each child takes the accumulated results and sizes and reports back to this actor, not
        // to replyTo. Its child names stay unique by index.
        val hs = requests.zipWithIndex.map { case(request, i) =>
          val handler = actorOf(
            ResultsHandler.props(connectors, next.head.copy(variables = request.dynamicVariables), next.tail, device,
              stepTime, parserResults, command, cmdStepsSize, recordContext, self, insightsLogger), s"Handler-${i}")
          val connector = connectors(request.operation.protocol)
          connector.execute(request).pipeTo(handler)
          handler
        }
        // Every child starts as pending (None). Aggregation waits until each one has reported or
        // the timeout fills it in.
        changeState(waitingForResults(hs.map(h => (h, Option.empty[CollectionCommandResultMessage])).toMap))
      }

    case other => unhandled(other)
  }

  def sendResultsIfNoPending(handlers: Map[ActorRef, Option[CollectionCommandResultMessage]]): Unit = {

    if (handlers.forall(h => h._2.isDefined)) {
      val messages = handlers.values.flatten
      val successes = messages.collect { case x: CollectionCommandSuccess => x }
      val failures = messages.collect { case x: CollectionCommandFailure => x }

      if (failures.nonEmpty) {
        deviceLog(device).info("Aggregating intermediate results for command: {}. The following failures were found {} ",
          command.meta.name,failures.map(_.failure.getMessage).mkString(";"))
      }

      // Any success wins over failures. Successes are merged by concatenating tags or metrics and
      // summing sizes. Failures are only logged.
      val res = if (successes.nonEmpty) {
        successes.reduce((x0, x1) => ( x0.commandResult, x1.commandResult ) match {
          case ( r1: InterrogationCommandExecutionResult, r2: InterrogationCommandExecutionResult ) =>
            CollectionCommandSuccess(device, command, InterrogationCommandExecutionResult(r1.tags ++ r2.tags, r1.size + r2.size))
          case ( r1: MonitoringCommandExecutionResult, r2: MonitoringCommandExecutionResult ) =>
            CollectionCommandSuccess(device, command, MonitoringCommandExecutionResult(r1.metrics ++ r2.metrics, r1.size + r2.size,
              math.min(r1.startTime, r2.startTime), math.max(r1.endTime, r2.endTime)))
        })
      } else {
        // Only reached when every child failed; the first failure is reported.
        failures.head
      }
      sendResult(res)
    } else {
      deviceLog(device).debug("Still waiting for response from {} ",
        handlers.filter(_._2.isEmpty).map(_._1.path.name.take(30)).mkString(","))
    }
  }

  /**
   * Stopping self also stops any remaining child handlers.
   */
  def sendResult(res: CollectionCommandResultMessage): Unit = {
    replyTo ! res
    stop(self)
  }

  private def logStepStatistics(commandOutputSize: Long, remoteOperation: RemoteOperation, parseTimeStart: Long) : Unit = {
    val commandSizeBytes = ObjectSizeFetcher.convertBitsToBytes(commandOutputSize)
    val parsingTimeMillis = System.currentTimeMillis() - parseTimeStart
    val protocol = remoteOperation.protocol.name

    val optionalRawRemote: Option[String] = remoteOperation match {
      case httpOperation: HttpOperation => Some(httpOperation.url)
      case sshOperation: SshOperation => Some(sshOperation.command)
      case _ => Option.empty[String]
    }

    // Only HTTP and SSH steps are logged and written to insights; other operations are skipped.
    optionalRawRemote.foreach { rawRemote =>
      // Making sure non of the separators ("\n", "\r", ",") are included prior to logging the remote data within the CSV formatted log.
      val remote = rawRemote.replaceAll("[\\r\\n\\,]+", "_")
      deviceLog(device).debug("Parsed command:='{}', protocol:='{}', step:='{}', output size:='{}' bytes, parsing time:='{}' millis",
        command.meta.name, protocol, remote, commandSizeBytes, parsingTimeMillis)

      insightsLogger.foreach(_.write("command_step_output", Map(
        "Command_Name" -> command.meta.name,
        "Device_UID" -> device.deviceId,
        "Step_Remote" -> remote,
        "Step_Protocol" -> protocol,
        "Output_Size_Bytes" -> commandSizeBytes.toString,
        "Parsing_Time_Millis" -> parsingTimeMillis.toString,
        "Create_DateTime" -> System.currentTimeMillis().toString
      )))
    }
  }

  private def createStepsWithVariables[T](step: CollectorCommandStep[T], newVariables: Map[String, Set[String]],
    currVariables: Map[String, String]): List[CollectorCommandStepWithVariables[T]] = {

    calculateCombinations(newVariables).map { varsCombination =>
      // On a duplicate key, the current step's variables override the newly extracted ones.
      CollectorCommandStepWithVariables(step, varsCombination ++ currVariables)
    }.toList
  }

  /**
   * Builds every combination of one value per key. For example, {a -> {1,2}, b -> {x}} gives
   * {a->1,b->x} and {a->2,b->x}. An empty map gives one empty combination. A key with an empty
   * value set gives no combinations at all, so no next-step requests are made.
   */
  private def calculateCombinations(map: Map[String, Set[String]]): Set[Map[String, String]] = {
    map.headOption match {
      case Some((key, values)) =>
        values.flatMap { value =>
          calculateCombinations(map.tail).map { combination =>
            combination ++ Map(key -> value)
          }
        }
      case None => Set(Map.empty)
    }
  }

  /**
    * If an exception is thrown on the handler (for example during the parsing of the output)
    * we need to catch it and send CollectionCommandFailure to the CommandActor.
    */
  private def setCustomSupervisionStrategy(): OneForOneStrategy = {

    // Any exception thrown in a child is re-sent to self as a CollectionCommandFailure, with the
    // failed child as sender. That fills the child's slot in the handlers map. The child is then
    // stopped, so retries never happen.
    OneForOneStrategy(maxNrOfRetries = 10, withinTimeRange = 1 minute) {
      case e: Throwable =>
        val failedHandler = sender()
        self.tell(CollectionCommandFailure(device, command,
          new CommandFailure(command.meta.name,e)), failedHandler)
        Stop
    }
  }
}

/**
  * factory for [[ResultsHandler]] instances.
  */
object ResultsHandler {

  /**
    * Creates a [[ResultsHandler]] instance
    * @param connectors The available Connectors (protocol implementers) as a map.
    * @param currentStep The current command step.
    * @param next The command steps to execute after the current step is done.
    * @param device The device to execute the current command step and the next steps on.
    * @param stepTime When the execution of the step started
    * @param stepsResults The results of all the commands executed prior to the current on.
    * @param command The command the result handler is handling.
    * @param recordContext The context of the command, if it was flagged for recording
    * @param insightsLogger MetricLogger for Output Statistics.
    * @param metricMeasurer MetricMeasurer for Processing Statistics.
    */
  def props(connectors: Map[ConnectorProtocol, ConnectorRef], currentStep: CollectorCommandStepWithVariables[_],
            next: List[CollectorCommandStepWithVariables[_]], device: DeviceInfo, stepTime: Long,
            stepsResults: List[Try[CollectorParserResult]], command: CollectorCommand,
            commandStepsSize: List[Long], recordContext: Option[CommandRecordContext], replyTo: ActorRef,
            insightsLogger: Option[InsightsLogger])(implicit metricMeasurer: MetricMeasurer): Props = {

    Props(new ResultsHandler(connectors, currentStep, next, device, stepTime, stepsResults, command,
      commandStepsSize, recordContext, replyTo, insightsLogger))
  }

  /**
   * Result of the asynchronous parsing, piped back to this actor. It holds the next-step requests
   * and the results and sizes accumulated so far.
   */
  case class ResultProcessing(requests: List[Execute], results: List[Try[CollectorParserResult]],
                              dynamicVariables: Map[String, Set[String]], operationOutputSize: List[Long])

  /**
   * Carries the raw parser input so a failed parse can be traced back to the output that caused
   * it.
   */
  case class ParsingFailure(command: String, parserInput: Any, cause: Throwable) extends Throwable

}

/**
  * The purpose of this class is to do an Estimation of Command Step Output Size
  * It is used to provide a useful/generic insight via Logging of all Command executions in the collector
  */
object ObjectSizeFetcher {
  val BITS_TO_BYTES_CONVERSION: Int = 8

  def getObjectSizeInBits(o : Any) : Long = o match {
    // A string counts 16 bits per character, so "abc" is 48 bits, or 6 bytes. Types not listed
    // here count as 0.
    case v: String => v.length * 16
    case v: Boolean => 1
    case v: Int => 32
    case v: Long => 64
    case _ => 0
  }

  def convertBitsToBytes(bitsSized: Long): Long = {
    // Integer division truncates, so 12 bits becomes 1 byte.
    bitsSized/BITS_TO_BYTES_CONVERSION
  }
}
