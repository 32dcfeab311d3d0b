// STAND-IN for the customised Jawk API the project calls (org.jawk.util.AwkSettings): the settings of one run of a
// compiled script, handed to ScriptMain and to each extension's init.
package org.jawk.util

import java.io.{InputStream, PrintStream}

import org.slf4j.Logger

/**
 * Input, output and logger of one AWK run. The run time is given to the constructor for subclasses, which keep it
 * themselves: this class holds no member named `time`.
 */
class AwkSettings(runTime: Long) {
  private var input: InputStream = _
  private var outputDestination: PrintStream = _
  private var logger: Logger = _

  def setInput(input: InputStream): Unit = this.input = input

  def getInput: InputStream = input

  def setOutputDestination(output: PrintStream): Unit = outputDestination = output

  def getOutputDestination: PrintStream = outputDestination

  def setLogger(logger: Logger): Unit = this.logger = logger

  def getLogger: Logger = logger
}
