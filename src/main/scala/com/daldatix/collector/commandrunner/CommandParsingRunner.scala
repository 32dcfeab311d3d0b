package com.daldatix.collector.commandrunner

import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.commands.CollectorCommand
import com.daldatix.commands.execution._
import com.daldatix.commands.parsing.CollectorParser
import com.daldatix.utils.common.logging.DeviceLogging

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * Runs the parsers of a command on simulated outputs, instead of the outputs of a device, and builds the command's
 * result as the execution of the command would.
 */
object CommandParsingRunner extends CommandProcessing with DeviceLogging {
  private val device = DeviceInfo("command-runner", "command-runner", "127.0.0.1", Map(), Map())

  /**
   * Step i of the command parses the outputs of step i of the input, each with its dynamic variables; steps without an
   * input are not run.
   *
   * @return the result, or the failure of a parser, or a timeout
   */
  def run(command: CollectorCommand, input: CommandParsingInput, timeout: FiniteDuration): Try[CommandExecutionResult] =
    Try(Await.result(Future(parse(command, input))(ExecutionContext.global), timeout)).flatten

  private def parse(command: CollectorCommand, input: CommandParsingInput): Try[CommandExecutionResult] = {
    val time = System.currentTimeMillis()
    val steps = command.steps.zip(input.steps)
    val results = steps.flatMap { case (step, stepInput) =>
      stepInput.outputs.toSeq.map { case (variables, output) =>
        step.parser.asInstanceOf[CollectorParser[Any]].parse(output, time, variables).flatMap(resolveParserResult(_, variables))
      }
    }
    val sizes = steps.map(_._2.outputs.values.map(_.toString.length.toLong).sum).toList

    getResults(device, command, results, sizes) match {
      case CollectionCommandSuccess(_, _, result) => Success(result)
      case CollectionCommandFailure(_, _, failure) => Failure(failure)
    }
  }
}
