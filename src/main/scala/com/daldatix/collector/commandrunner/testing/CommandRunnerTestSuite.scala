package com.daldatix.collector.commandrunner.testing

import com.daldatix.collector.commandrunner.testing.CommandRunnerTestSuite._
import com.typesafe.scalalogging.Logger

import scala.util.{Failure, Success, Try}

/**
  * A testing trait for a command runner, execute the runner and print the results.
  * <p>
  * Notice the implementation is not thread safe.
  */
trait CommandRunnerTestSuite {

  /**
   * Kept newest first because addTestCase prepends.
   */
  private var testCases: Seq[TestCaseDefinition[_]] = Seq()

  def logger: Logger

  def check(name: String, description: String = "")(code: => Unit): Unit = {
    addTestCase(name, description, code)
  }

  def inform(name: String, description: String = "")(code: => String): Unit = {
    addTestCase(name, description, code)
  }

  /**
   * @return the number of failed cases
   */
  def execute(): Int = {
    // Reversing restores the order in which check and inform were called. Failed names are also
    // prepended, so the accumulator ends up newest first.
    val failedTestCases = testCases.reverse.foldLeft(Seq[String]()) { case (failedTestCases, testCase) =>
      testCase.executeSafely() match {
        case Success(_: Unit) => {
          logger.info("{}: {}", testCase.name, printGreen("OK"))
          failedTestCases
        }
        case Success(informMessage: String) => {
          logger.info("{}: {}", testCase.name, printGreen(informMessage))
          failedTestCases
        }
        case Failure(t: CommandRunnerTestCaseException) => {
          logger.info(printRed(testCase.name + ": FAILED - " + t.getMessage))
          testCase.name +: failedTestCases
        }
        case Failure(t) => {
          logger.info(printRed("Unexpected failure while executing '" + testCase.name + "': FAILED - " + t.getMessage))
          testCase.name +: failedTestCases
        }
      }
    }

    // Successes are derived from the totals: 5 cases with 2 failures report Success:3, Failed:2.
    logger.info("{} results: Success:{}, Failed:{}", this.getClass.getSimpleName, testCases.size - failedTestCases.size, failedTestCases.size)

    if (!failedTestCases.isEmpty) {
      // Reversed so the failed names print in the order the cases ran.
      logger.info(printRed("FAILED TESTS:\n" + failedTestCases.reverse.mkString("\n")))
    }
    failedTestCases.size
  }

  /**
    * Checks a condition and fails the test if it's false. Might be invoked as part of the testCases
    *
    * @see [[check()]]
    */
  def verify(condition: => Boolean, message: => String): Unit = {
    // The message is by-name, so it is built only when the condition is false.
    if (!condition) {
      throw new CommandRunnerTestCaseException(message)
    }
  }

  private def addTestCase[A](name: String, description: String, code: => A): Unit = {
    // A duplicate name is rejected when it is registered, before any case runs.
    if (testCases.exists(_.name == name)) {
      throw new IllegalArgumentException("duplicate test name: '" + name + "'")
    }
    testCases = new TestCaseDefinition[A](name, description, code) +: testCases
  }
}

object CommandRunnerTestSuite {

  //TODO: this coloring system is not cross platform, need something better
  private def printGreen(line: String) = Console.GREEN + line + Console.RESET
  private def printRed(line: String) = Console.RED + line + Console.RESET

  /**
   * code is by-name, so registering a case does not run it, and each executeSafely call evaluates
   * it again.
   */
  private class TestCaseDefinition[A](val name: String, val description: String, code: => A) {
    def executeSafely(): Try[A] = Try {
      code
    }
  }

  private class CommandRunnerTestCaseException(message: String) extends Exception(message)

}
