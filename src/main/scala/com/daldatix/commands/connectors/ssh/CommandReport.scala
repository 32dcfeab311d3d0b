/*
 * Holds one command's outcome: its start and end times, how long it took, and its result text.
 */
package com.daldatix.commands.connectors.ssh

import scala.concurrent.duration.FiniteDuration

case class CommandReport(startTime: Long, endTime: Long, duration: FiniteDuration, result: String)
