/*
 * Registers one check per test case while being constructed. Each check runs the command's parsers
 * on the case's input and compares the result with the expected one. Monitoring results are
 * compared as sets of metrics with their time stamps zeroed, and interrogation results by their
 * tag maps. Any other pairing, or a mix of types, is reported as a type mismatch.
 */
package com.daldatix.collector.commandrunner.testing

import com.daldatix.apidata.metrics.Metric
import com.daldatix.collector.commandrunner.CommandParsingRunner
import com.daldatix.collector.commandrunner.testing.CommandParsingTest.MetricJsonFormat
import com.daldatix.commands.CollectorCommand
import com.daldatix.commands.execution.{CommandExecutionResult, InterrogationCommandExecutionResult, MonitoringCommandExecutionResult}
import com.typesafe.scalalogging.Logger
import spray.json.DefaultJsonProtocol._
import spray.json._

import scala.concurrent.duration.FiniteDuration

/**
 * The test suite of a command: each case parses its input with the command and checks that the result is the one
 * expected. Metrics are compared without their time stamps.
 */
class CommandParsingTestSuite(command: CollectorCommand,
                              cases: Seq[CommandParsingTestCase],
                              timeout: FiniteDuration,
                              override val logger: Logger) extends CommandRunnerTestSuite {
  cases.foreach { testCase =>
    check(testCase.name) {
      // A parsing failure is rethrown by `.get` inside the check, not turned into a difference.
      val difference = differences(testCase.expected, CommandParsingRunner.run(command, testCase.input, timeout).get)
      verify(difference.isEmpty, difference.get)
    }
  }

  private def differences(expected: CommandExecutionResult, actual: CommandExecutionResult): Option[String] = (expected, actual) match {
    case (e: MonitoringCommandExecutionResult, a: MonitoringCommandExecutionResult) =>
      val (expectedMetrics, actualMetrics) = (untimed(e.metrics), untimed(a.metrics))
      if (expectedMetrics == actualMetrics) None
      else Some(s"missing metrics: ${(expectedMetrics -- actualMetrics).toJson.compactPrint}, unexpected metrics: ${(actualMetrics -- expectedMetrics).toJson.compactPrint}")
    case (e: InterrogationCommandExecutionResult, a: InterrogationCommandExecutionResult) =>
      if (e.tags == a.tags) None else Some(s"expected tags ${e.tags.toJson.compactPrint}, got ${a.tags.toJson.compactPrint}")
    case _ => Some(s"expected a ${expected.getClass.getSimpleName}, got a ${actual.getClass.getSimpleName}")
  }

  /**
   * Zeroing the time stamps also merges metrics that differ only in their time stamp into one set
   * element.
   */
  private def untimed(metrics: Set[Metric]): Set[Metric] = metrics.map(_.withTimestamp(0L))
}
