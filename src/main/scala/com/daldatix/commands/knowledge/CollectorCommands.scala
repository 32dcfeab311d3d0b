package com.daldatix.commands.knowledge

import com.daldatix.commands.{CollectorBackupCommand, CollectorCommand, CollectorCommandType}

class CollectorCommands(commands: Set[CollectorCommand]) {

  /**
   * Gets all commands that match given criteria
   */
  def query(criteria: KbQueryCriteria): Set[CollectorCommand] = {
    commands.filter(command => criteria.matches(command))
  }

  /**
    * Get all commands
    */
  def getAll(): Set[CollectorCommand] = commands

  /**
   * Gets the interrogation commands for the given tags.
   */
  def getInterrogation(tags: Map[String, String]): Set[CollectorCommand] = {
    commands
      .filter(command => And(
                KbCollectorCommandTypeQueryCriteria(CollectorCommandType.Interrogation),
                KbTagsQueryCriteria(tags)).matches(command))
  }

  /**
   * Gets the monitoring commands for the given tags.
   */
  def getMonitoring(tags: Map[String, String], resourceCommand: Boolean = false): Set[CollectorCommand] = {
    // With the default false no resource criterion is applied, so every monitoring command
    // matching the tags is returned.
    if (resourceCommand) {
      commands
        .filter(command => And(
                  KbCollectorCommandTypeQueryCriteria(CollectorCommandType.Monitoring),
                  KbTagsQueryCriteria(tags),
                  KbResourceCommandQueryCriteria).matches(command))
    }
    else {
      commands
        .filter(command => And(
                  KbCollectorCommandTypeQueryCriteria(CollectorCommandType.Monitoring),
                  KbTagsQueryCriteria(tags)).matches(command))
    }
  }

  /**
   * Gets the backup commands for the given tags.
   */
  def getBackup(tags: Map[String, String]): Set[CollectorBackupCommand] = {
    val criteria = KbTagsQueryCriteria(tags)

    // collect both filters and narrows the type: commands of other classes are dropped even when
    // their tags match, and no command-type criterion is checked.
    commands.collect {
      case x: CollectorBackupCommand if criteria.matches(x) => x
    }
  }
}
