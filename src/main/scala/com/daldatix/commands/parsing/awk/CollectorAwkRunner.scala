/*
 * Runs a compiled AWK script class over one input string. Each call builds fresh settings holding
 * the time and variables, feeds the input from memory and captures printed output in a UTF-8
 * buffer. After the script finishes, the metrics, tags and dynamic variables it recorded in the
 * settings are copied into an immutable AwkOutput.
 */
package com.daldatix.commands.parsing.awk

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, PrintStream}

import com.typesafe.scalalogging.StrictLogging
import org.jawk.backend.IAwkScript

import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/**
  * Executes AWK code
  */
class CollectorAwkRunner(scriptClass: Class[_ <: IAwkScript],
                         val parsedVariablesKeys: Set[String]) extends StrictLogging {

  /**
    * Run the code against the output.
    */
  def run(input: String,
          variables: Map[DaldatixAwkVariableKey, Object],
          time: Long): Try[AwkOutput] = {
    val settings = new DaldatixAwkSettings(time, variables)

    settings.setInput(new ByteArrayInputStream(input.getBytes()))
    settings.setLogger(logger.underlying)
    val outputStream = new ByteArrayOutputStream()
    settings.setOutputDestination(new PrintStream(outputStream, true, "utf-8"))

    try {
      // A new instance per run keeps state from one run out of the next; the class needs a public
      // no-argument constructor.
      val script = scriptClass.getConstructor().newInstance()
      script.ScriptMain(settings)

      Success(toOutput(settings, outputStream))
    } catch {
      // LinkageError is caught explicitly because NonFatal excludes it; other fatal errors, such
      // as out-of-memory, still propagate.
      case t: Throwable if t.isInstanceOf[LinkageError] || NonFatal(t) =>
        Failure(new Exception(s"Failed to execute AWK code", t))
    }
  }

  /**
   * The mutable collections are copied into immutable ones.
   */
  private def toOutput(settings: DaldatixAwkSettings, outputStream: ByteArrayOutputStream): AwkOutput = {
    AwkOutput(
      raw = outputStream.toString,
      metrics = settings.daldatixOutput.metrics.toSet,
      tags = settings.daldatixOutput.tags.toMap,
      dynamicVariables = settings.daldatixOutput.dynamicVariables.mapValues(_.toSet).toMap)
  }
}
