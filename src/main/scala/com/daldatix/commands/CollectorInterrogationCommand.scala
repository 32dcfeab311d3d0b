/*
 * Models an interrogation command: metadata fixing its type as Interrogation, plus steps that each
 * pair a remote operation with a parser.
 */
package com.daldatix.commands

import com.daldatix.commands.parsing.InterrogationParser
import com.daldatix.commands.remote.RemoteOperation

/**
 * The wildcard lets one command hold steps whose parsers yield different result types.
 */
case class CollectorInterrogationCommand(meta: CollectorInterrogationCommandMetadata, steps: Seq[CollectorInterrogationCommandStep[_]]) extends CollectorCommand
case class CollectorInterrogationCommandMetadata(name: String, description: String, tagRequirements: TagsRequirement) extends CollectorCommandMetadata {
  override def commandType: CollectorCommandType = CollectorCommandType.Interrogation
}
case class CollectorInterrogationCommandStep[A](remote: RemoteOperation, parser: InterrogationParser[A]) extends CollectorCommandStep[A]
