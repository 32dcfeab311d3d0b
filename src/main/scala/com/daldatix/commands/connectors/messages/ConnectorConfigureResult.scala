/*
 * Models the outcome of configuring a connector as either applied or failed, each tagged with the
 * connector protocol; a failure carries a reason whose message also serves as its text form.
 */
package com.daldatix.commands.connectors.messages

import com.daldatix.commands.connectors.ConnectorProtocol
import com.daldatix.ssh.utils.ShellPreparationResult

sealed trait ConnectorConfigureResult {
  def protocol: ConnectorProtocol
}

final case class ConfigurationApplied(protocol: ConnectorProtocol) extends ConnectorConfigureResult

final case class ConfigureFailed(protocol: ConnectorProtocol, reason: ConfigureFailureReason) extends ConnectorConfigureResult

sealed trait ConfigureFailureReason {
  def message: String
  /**
   * Printing a reason gives only its message instead of the default case-class or case-object
   * rendering.
   */
  override def toString(): String = message
}

/**
 * Reuses the shell preparation result's own message.
 */
final case class ShellPreparationFailure(value: ShellPreparationResult.ShellPreparationResult) extends ConfigureFailureReason {
  override def message: String = value.message
}

case object ConnectorDisconnected extends ConfigureFailureReason {
  override def message = "Connector is disconnected"
}

case object NotSupportedByConnector extends ConfigureFailureReason  {
  override def message: String = "Not supported by this connector"
}
