package com.daldatix.commands.execution

import com.daldatix.apidata.metrics.Metric
import com.daldatix.commands.CollectorCommand

/**
  * This class represents the results of executing a command against the device.
  * Extending classes represent different command types.
  */
sealed trait CommandExecutionResult {
  /**
    * Returns the size of the command output.
    */
  def size: Long
}

/**
  * Represents the result of executing a single Interrogation Command
  *
  * @param tags the set of tags extracted from the device as a result of executing the command
  */
case class InterrogationCommandExecutionResult(tags: Map[String, String], size: Long = -1) extends CommandExecutionResult

/**
  * Represents the result of executing a single Monitoring Command
  *
  * @param metrics the set of metrics extracted from the device as a result of executing the command
  * @param startTime when the command started (epoch millis)
  * @param endTime when its result was built (epoch millis)
  */
case class MonitoringCommandExecutionResult(metrics: Set[Metric], size: Long = -1, startTime: Long = -1, endTime: Long = -1) extends CommandExecutionResult

/**
  * Represents the result of executing a single Backup Command
  *
  * @param result the result of parsing the command execution. The implementation of the inner data
  *               is determined by whatever module requested the command execution.
  */
case class BackupCommandExecutionResult[A](result: A, size: Long = -1) extends CommandExecutionResult

/**
  * Encapsulates a collector command and the result of invoking it.
  *
  * @param command       the command.
  * @param commandResult the result of executing the command.
  */
case class CollectionCommandResult(command: CollectorCommand, commandResult: CommandExecutionResult)
