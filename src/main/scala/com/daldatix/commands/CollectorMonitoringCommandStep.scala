/*
 * Binds a remote operation to the monitoring parser that turns its output into an A.
 */
package com.daldatix.commands

import com.daldatix.commands.parsing.MonitoringParser
import com.daldatix.commands.remote.RemoteOperation

case class CollectorMonitoringCommandStep[A](
  override val remote: RemoteOperation,
  override val parser: MonitoringParser[A]
) extends CollectorCommandStep[A]
