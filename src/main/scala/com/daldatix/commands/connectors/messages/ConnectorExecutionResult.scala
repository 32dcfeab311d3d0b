package com.daldatix.commands.connectors.messages

import com.daldatix.commands.connectors.ConnectorProtocol

import scala.concurrent.duration._

/**
 * Outcome of executing a command on a connector
 */
sealed trait ConnectorExecutionResult {
	/**
	 * Both outcomes carry these fields, so callers can log or time any result without matching on
	 * success or failure first.
	 */
	def protocol: ConnectorProtocol
	def commandName: String
	def dynamicVariables: Map[String, String]
	/**
	 * Failures record a duration too.
	 */
	def duration: FiniteDuration
}

/**
 * A connector execution that succeeded, carrying its result
 */
case class ConnectorExecutionSucceeded[T](protocol: ConnectorProtocol, commandName: String, dynamicVariables: Map[String, String], duration: FiniteDuration, result: T) extends ConnectorExecutionResult

/**
 * A connector execution that failed
 * @param reason: Reason for the failure
 * @param cause: When specified, the exception that lead to this failure
 */
final case class ConnectorExecutionFailed(protocol: ConnectorProtocol, commandName: String, dynamicVariables: Map[String, String], duration: FiniteDuration, reason: String, cause: Option[Throwable] = None) extends ConnectorExecutionResult
