package com.daldatix.collector.commandrunner

/**
 * The actions of the command runner, each with its name on the command line and its usage text.
 */
object CommandRunnerAction extends Enumeration {
  type CommandRunnerAction = Val

  final case class Val(argName: String, description: String) extends super.Val

  val ParseOnly: CommandRunnerAction = Val("parse", "parse an output of the device with the parsers of a command and print the result")
  val CompileOnly: CommandRunnerAction = Val("compile", "compile a command and print it or the compilation error")
  val FullCommand: CommandRunnerAction = Val("full", "interrogate a device with commands, then run its monitoring and backup commands")
  val Test: CommandRunnerAction = Val("test", "run the test suite of a command, or create a test case in it")
  val ShellConfig: CommandRunnerAction = Val("shell-config", "test a device shell configuration on a device")
}
