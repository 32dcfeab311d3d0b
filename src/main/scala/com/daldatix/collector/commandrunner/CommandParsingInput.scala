package com.daldatix.collector.commandrunner

/**
 * Represents the simulated output stream from one of the command steps in [[com.daldatix.commands.CollectorCommand]]
 * @param steps the simulated input of each command step
 */
case class CommandParsingInput(steps: Seq[CommandStepParsingInput[_]]) {

}

object CommandParsingInput {
  def fromRaw(input: String): CommandParsingInput = {
    // Raw output becomes a single step whose only entry is keyed by an empty parameter map.
    CommandParsingInput(Seq(new CommandStepParsingInput(Map(Map[String, String]() -> input))))
  }
}

/**
 * The simulated output of one command step: one output for each combination of the dynamic variables it runs with.
 */
case class CommandStepParsingInput[A](outputs: Map[Map[String, String], A])
