/*
 * Collects the per-step output of one command run against a device and sends it as one JSON record
 * through a callback when the run ends. Each appendStepResult call adds one step, recording the
 * remote request formatted with the step variables and device tags, minus the API key entries.
 * finishRecordData wraps those steps with the command name, type, IP, start and finish stamps and
 * a status. It then passes the JSON string to the callback together with the device IP and empties
 * the step buffer.
 */
package com.daldatix.commands.recording

import com.daldatix.commands.CollectorCommandType
import com.daldatix.commands.GlobalVariablesNames
import com.daldatix.commands.execution.CommandProcessing.CollectorCommandStepWithVariables
import com.daldatix.commands.recording.CommandFinishStatusCodes.CommandFinishStatusCode
import com.daldatix.commands.remote.{CopyOperation, HttpOperation, SshOperation}
import com.daldatix.utils.common.StringHelper
import com.daldatix.utils.common.logging._

import spray.json.enrichAny

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.duration.FiniteDuration
import scala.util.control.NonFatal
import scala.util.{Failure, Success}

class CommandRecordContext(recordCallback: (String, String) => Unit,
                           val commandName: String,
                           val commandType: CollectorCommandType,
                           val deviceIp: String,
                           val startTime: Long = System.nanoTime())
  extends DeviceLogging {

  import CommandOutputJsonProtocol._

  /**
   * Steps in the order appendStepResult was called; emptied by finishRecordData and by
   * disposeRecordData.
   */
  val stepsOutput = ArrayBuffer.empty[CommandStepOutput]

  def appendStepResult(stepWithVars: CollectorCommandStepWithVariables[_],
                       deviceTags: Map[String, String],
                       result: String,
                       duration: FiniteDuration): Unit = {
    // HTTP, SSH and copy operations are handled (a copy records its sources, one a line); any
    // other remote type throws a MatchError.
    val command = stepWithVars.step.remote match {
      case http: HttpOperation =>
        http.url
      case ssh: SshOperation =>
        ssh.command
      case copy: CopyOperation =>
        copy.entries.map(_.source).mkString("\n")
    }
    // Device tags are on the right of ++, so a tag overrides a step variable with the same key.
    val arguments =
      withoutConfidentialVariables(stepWithVars.variables ++ deviceTags)

    // On a formatting failure the unformatted command is recorded instead
    StringHelper
      .format(command, arguments)
      .recover {
        case NonFatal(e) => {
          deviceLog(deviceIp).debug(
            s"Failed to format step / remote operation of command '$commandName'",
            e)
          command
        }
      } match {
      case Success(formattedCommand) =>
        stepsOutput += CommandStepOutput(
          protocol = stepWithVars.step.remote.protocol,
          remoteRequest = formattedCommand,
          output = result,
          outputLength = result.length,
          timestamp = System.nanoTime,
          duration = duration
        )
      case Failure(error) =>
        deviceLog(deviceIp).error(
          s"Failed to record step / remote operation of command '$commandName'",
          error)
    }
  }

  /**
   * Both stamps come from System.nanoTime, so only their difference is meaningful; they are not
   * wall-clock times.
   */
  def finishRecordData(status: CommandFinishStatusCode): Unit = {
    val output = CommandRemoteOutput(
      commandName = commandName,
      commandType = commandType.name,
      ipAddress = deviceIp,
      steps = stepsOutput.toSeq,
      startTimestamp = startTime,
      finishTimestamp = System.nanoTime(),
      commandFinishStatus = status
    )

    recordCallback(deviceIp, output.toJson.toString())

    // The buffer is cleared after the callback, so calling this again would send a record with no
    // steps.
    disposeRecordData()
  }

  def disposeRecordData(): Unit = {
    stepsOutput.clear()
  }

  /**
   * Both the bare API key tag and its credentials-prefixed form are removed; removing a key that
   * is absent leaves the map unchanged.
   */
  private def withoutConfidentialVariables(
                                            variables: Map[String, String]): Map[String, String] = {
    // The parsers' copy of the key may come back among a step's dynamic variables.
    variables - GlobalVariablesNames.API_KEY_TAG - s"${GlobalVariablesNames.CREDENTIALS_PREFIX}.${GlobalVariablesNames.API_KEY_TAG}"
  }
}
