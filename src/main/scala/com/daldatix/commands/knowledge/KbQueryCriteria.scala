/*
 * Predicates that decide whether a collector command matches a knowledge-base query. Leaf criteria
 * test a command's tags, name, type or resource flag, and And, Or and Not compose them into trees
 * that are checked against one command at a time.
 */
package com.daldatix.commands.knowledge

import com.daldatix.commands._

trait KbQueryCriteria {
  def matches(command: CollectorCommand): Boolean
}

case class KbTagsQueryCriteria(tags: Map[String, String]) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = {
    // Each step's remote required tags become equality requirements, which are combined with the
    // command's own tag requirements, so the supplied tags must satisfy both.
    val connectionRequirements = AndRequirement(command.steps.flatMap(_.remote.requiredTags).map {
      case (k, v) => EqualsRequirement(k, v)
    })
    val requiredTags = AndRequirement(Seq(connectionRequirements, command.meta.tagRequirements))

    requiredTags.matches(tags)
  }
}

case class KbCommandNameQueryCriteria(commandName: String) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = command.meta.name == commandName
}

case class KbCollectorCommandTypeQueryCriteria(commandType: CollectorCommandType) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = command.meta.commandType == commandType
}

case object KbResourceCommandQueryCriteria extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = {
    command match {
      case c: CollectorMonitoringCommand => c.meta.resourceCommand
      case _ => false
    }
  }
}

case class And(criterias: KbQueryCriteria*) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean =
    // The non-short-circuit & means every criterion is evaluated, and an empty And matches.
    criterias.foldLeft(true)(_ & _.matches(command))
}

case class Or(criterias: KbQueryCriteria*) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean =
    // An empty Or matches every command rather than none.
    if(criterias.nonEmpty) criterias.foldLeft(false)(_ | _.matches(command)) else true
}

case class Not(kbQueryCriteria: KbQueryCriteria) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = !kbQueryCriteria.matches(command)
}
