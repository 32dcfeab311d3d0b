/*
 * Defines the backup kind of collector command: its metadata reports the Backup command type, and
 * each of its steps pairs a remote operation with a backup parser.
 */
package com.daldatix.commands

import com.daldatix.commands.parsing.BackupParser
import com.daldatix.commands.remote.RemoteOperation

import scala.concurrent.duration.FiniteDuration

case class CollectorBackupCommand(meta: CollectorBackupCommandMetadata, steps: Seq[CollectorBackupCommandStep[_]]) extends CollectorCommand
/**
 * `interval` is optional here, and `commandType` is fixed to Backup, which sets the printed type
 * name used by the command runner.
 */
case class CollectorBackupCommandMetadata(name: String, description: String, tagRequirements: TagsRequirement, interval: Option[FiniteDuration], resourceCommand: Boolean) extends CollectorCommandMetadata {
  override def commandType: CollectorCommandType = CollectorCommandType.Backup
}
/**
 * The parser passes the remote operation's output through as the backup content.
 */
case class CollectorBackupCommandStep[A](remote: RemoteOperation, parser: BackupParser[A]) extends CollectorCommandStep[A]
