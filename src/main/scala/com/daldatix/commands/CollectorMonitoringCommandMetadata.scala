/*
 * Metadata for a monitoring collector command, carrying an optional repeat interval and a resource
 * flag.
 */
package com.daldatix.commands

import scala.concurrent.duration.FiniteDuration

case class CollectorMonitoringCommandMetadata(
  override val name:            String,
  override val description:     String,
  override val tagRequirements: TagsRequirement,
  val interval:                 Option[FiniteDuration],
  val resourceCommand:          Boolean
) extends CollectorCommandMetadata {
  /**
   * Fixed to Monitoring, whatever the constructor values are.
   */
  override def commandType: CollectorCommandType = CollectorCommandType.Monitoring
}
