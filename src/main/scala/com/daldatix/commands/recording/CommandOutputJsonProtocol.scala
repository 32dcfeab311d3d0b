/*
 * Spray-json formats for recorded command output. Connector protocols and finish status codes are
 * written as their name strings, and durations as a count of nanoseconds. The step and remote
 * output case-class formats at the end rely on these formats being in implicit scope. Callers can
 * mix in the trait or import from the companion object.
 */
package com.daldatix.commands.recording

import java.util.concurrent.TimeUnit

import com.daldatix.commands.connectors.ConnectorProtocol
import com.daldatix.commands.connectors.copy.CopyActor
import com.daldatix.commands.connectors.http.HttpActor
import com.daldatix.commands.connectors.ssh.SshActor
import spray.json._

import scala.concurrent.duration.FiniteDuration

object CommandOutputJsonProtocol extends CommandOutputJsonProtocol

trait CommandOutputJsonProtocol extends DefaultJsonProtocol {

  implicit object RemoteProtocolFormat extends RootJsonFormat[ConnectorProtocol] {
    override def read(json: JsValue): ConnectorProtocol = {
      json match {
        // Each case compares the string to that protocol's name, and any other value throws a
        // MatchError.
        case JsString(HttpActor.HttpProtocol.name) => HttpActor.HttpProtocol
        case JsString(SshActor.SshProtocol.name) => SshActor.SshProtocol
        case JsString(CopyActor.CopyProtocol.name) => CopyActor.CopyProtocol
      }
    }

    override def write(obj: ConnectorProtocol): JsValue = JsString(obj.name)
  }

  // Durations are serialized as a number of nanoseconds
  implicit object FiniteDurationFormat extends RootJsonFormat[FiniteDuration] {
    override def read(json: JsValue): FiniteDuration = {
      json match {
        // toLong truncates fractions, so 1500.7 reads as 1500 nanoseconds.
        case JsNumber(durr) => FiniteDuration(durr.toLong, TimeUnit.NANOSECONDS)
      }
    }

    /**
     * For example, two seconds is written as 2000000000.
     */
    override def write(obj: FiniteDuration): JsValue = JsNumber(obj.toNanos)
  }

  implicit object commandFinishStatusFormat extends RootJsonFormat[CommandFinishStatusCodes.CommandFinishStatusCode] {
    override def read(json: JsValue): CommandFinishStatusCodes.CommandFinishStatusCode = {
      json match {
        // Only these two names are accepted, and anything else throws a MatchError.
        case JsString(CommandFinishStatusCodes.CommandSuccess.name) => CommandFinishStatusCodes.CommandSuccess
        case JsString(CommandFinishStatusCodes.CommandFailure.name) => CommandFinishStatusCodes.CommandFailure
      }
    }

    override def write(obj: CommandFinishStatusCodes.CommandFinishStatusCode): JsValue = JsString(obj.name)
  }

  /**
   * The six-field case class needs an implicit format for every field type.
   */
  implicit val commandStepOutputFormat = jsonFormat6(CommandStepOutput)
  implicit val commandRemoteOutputFormat = jsonFormat7(CommandRemoteOutput)
}
