/*
 * Describes a remote copy job as a list of source entries plus an optional scp or sftp choice. An
 * undesignated operation gains a target URI through designate, which wraps it in a designated
 * operation that exposes the same entries and protocol. Both kinds report the copy connector
 * protocol and an empty tag map.
 */
package com.daldatix.commands.remote

import java.net.URI

import com.daldatix.commands.connectors.ConnectorProtocol
import com.daldatix.commands.connectors.copy.CopyActor.CopyProtocol
import com.daldatix.commands.remote.CopyOperation.CopyOperationProtocol

sealed trait CopyOperation extends RemoteOperation {
  def entries: Seq[CopyOperationEntry]
  def copyProtocol: Option[CopyOperationProtocol]

  override def requiredTags: Map[String, String] = Map.empty
  override def protocol: ConnectorProtocol = CopyProtocol
}

object CopyOperation {
  sealed trait CopyOperationProtocol {
    def name: String
  }

  object Scp extends CopyOperationProtocol {
    override val name: String = "scp"
  }

  object Sftp extends CopyOperationProtocol {
    override val name: String = "sftp"
  }
}

case class UndesignatedCopyOperation(entries: Seq[CopyOperationEntry], copyProtocol: Option[CopyOperationProtocol]) extends CopyOperation {
  /**
   * Builds a new wrapper and leaves this instance unchanged, so one undesignated operation can be
   * designated for several targets.
   */
  def designate(target: URI): DesignatedCopyOperation = new DesignatedCopyOperation(target, this)
}

class DesignatedCopyOperation(val target: URI, private val undesignated: UndesignatedCopyOperation) extends CopyOperation {
  /**
   * Read once at construction from the wrapped case class, which is immutable, so these never
   * drift from it.
   */
  override val copyProtocol: Option[CopyOperationProtocol] = undesignated.copyProtocol
  override val entries: Seq[CopyOperationEntry] = undesignated.entries
}

object DesignatedCopyOperation {
  /**
   * Lets callers pattern-match the non-case class as (protocol, entries, target); a null yields
   * None, so the match fails instead of throwing.
   */
  def unapply(arg: DesignatedCopyOperation): Option[(Option[CopyOperationProtocol], Seq[CopyOperationEntry], URI)] = {
    if (arg == null) None
    else Some((arg.copyProtocol, arg.entries, arg.target))
  }
}

/**
 * These types carry the flags as given and never read them.
 */
case class CopyOperationEntry(source: String, mandatory: Boolean, deleteOnCopy: Boolean, recursive: Boolean)
