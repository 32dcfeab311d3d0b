/*
 * Records the result of running a named command against a remote address as immutable data. Each
 * step keeps its connector protocol, request text, output and timing. A sealed status type marks
 * the whole run as success or failure, with a display name.
 */
package com.daldatix.commands.recording

import com.daldatix.commands.connectors.ConnectorProtocol
import com.daldatix.commands.recording.CommandFinishStatusCodes.CommandFinishStatusCode

import scala.concurrent.duration.FiniteDuration

case class CommandRemoteOutput(
  commandName:         String,
  commandType:         String,
  ipAddress:           String,
  steps:               Seq[CommandStepOutput],
  startTimestamp:      Long,
  finishTimestamp:     Long,
  commandFinishStatus: CommandFinishStatusCode)

case class CommandStepOutput(
  protocol:      ConnectorProtocol,
  remoteRequest: String,
  output:        String,
  outputLength:  Int,
  timestamp:     Long,
  duration:      FiniteDuration)

/**
 * Only these two case objects can extend the sealed trait, so a match over the status needs just
 * these two cases.
 */
object CommandFinishStatusCodes {
  sealed trait CommandFinishStatusCode {
    val name: String
  }

  case object CommandSuccess extends CommandFinishStatusCode {
    override val name = COMMAND_SUCCESS
  }
  case object CommandFailure extends CommandFinishStatusCode {
    override val name = COMMAND_FAILURE
  }

  /**
   * These strings are declared after the case objects but still reach them. Each case object reads
   * its name only on first use, by which time this enclosing object has assigned the strings.
   */
  private val COMMAND_SUCCESS = "Success"
  private val COMMAND_FAILURE = "Failure"
}
