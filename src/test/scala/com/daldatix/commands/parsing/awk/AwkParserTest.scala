package com.daldatix.commands.parsing.awk

import com.daldatix.apidata.metrics.{ComplexMetric, DoubleMetric}
import com.daldatix.commands.dsl.parsing.awk.{AwkParserDslCompiler, DaldatixAwkCompilerFactory}
import org.junit.Assert._
import org.junit.Test
import spray.json.{JsArray, JsObject, JsString}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class AwkParserTest {
  private val compiler = new AwkParserDslCompiler(DaldatixAwkCompilerFactory.create())
  private val time = 1500000000000L

  @Test
  def monitoringParserWritesMetricsWithTags(): Unit = {
    val parser = compiler.compileMonitoringParser("cpu-load", """
      { core[dynamic("tag-name")] = $1; writeDoubleMetric("cpu", core, "GAUGE", 60, $2)
        writeDoubleMetric("none", core, "GAUGE", 60, $5)
        rows[NR, "name"] = $1; rows[NR, "load"] = $2 }
      END { writeComplexMetricObjectArray("cores", tags, rows) }""", Set("tag-name")).get

    val result = parser.parse("c1 7.5\nc0 2\n", time, Map("tag-name" -> "core")).get

    def row(name: String, load: String) = JsObject("name" -> JsString(name), "load" -> JsString(load))
    assertEquals(Set(
      DoubleMetric(Map("core" -> "c1"), 7.5, time, Some("cpu"), None, Some("GAUGE")),
      DoubleMetric(Map("core" -> "c0"), 2, time, Some("cpu"), None, Some("GAUGE")),
      ComplexMetric(Map(), JsArray(row("c0", "2"), row("c1", "7.5")), time, Some("cores"))), result.metrics)
  }

  @Test
  def interrogationParserWritesTagsAndDynamicVariables(): Unit = {
    val parser = compiler.compileInterrogationParser("show-version", """
      /^model/ { writeTag("model", $2); writeTag("built", datetime(2020, 1, 2, 3, 4, 5, "UTC")) }
      /^port/ { writeDynamicVariable("port", $2) }
      /^end/ { exit 0 }
      /^never/ { writeTag("never", 1) }""", Set()).get

    val result = parser.parse("model X9\nport 1\nport 2\nend\nnever\n", time, Map()).get

    assertEquals(Map("model" -> "X9", "built" -> "1577934245"), result.tags)
    assertEquals(Map("port" -> Set("1", "2")), result.dynamicVariables)
    assertEquals(Set("port"), parser.parsedVariablesKeys)
  }

  @Test
  def scriptsReadingUnavailableVariablesDoNotCompile(): Unit = {
    def failure(code: String) = {
      val attempt = compiler.compileMonitoringParser("bad", code, Set("y"))
      assertTrue(attempt.isFailure)
      assertTrue(attempt.failed.get.getMessage.startsWith("Failed to compile AWK code of command 'bad'"))
      attempt.failed.get.getCause.getMessage
    }

    assertEquals("Variable dynamic(\"x\") is not available", failure("""{ print dynamic("x") }"""))
    assertEquals("dynamic(name) expects $name to be a string literal", failure("""{ n = "y"; print dynamic(n) }"""))
    assertTrue(compiler.compileMonitoringParser("good", """{ print dynamic("y") }""", Set("y")).isSuccess)
  }

  @Test
  def parallelRunsOfOneScriptKeepTheirOwnOutput(): Unit = {
    val parser = compiler.compileMonitoringParser("counter", """
      { t["n"] = $1; writeDoubleMetric("count", t, "GAUGE", 60, $1) }""", Set()).get

    val runs = Future.sequence((1 to 40).map(i => Future(i -> parser.parse(s"$i\n", time, Map()).get)))

    Await.result(runs, 30.seconds).foreach { case (i, result) =>
      assertEquals(Set(DoubleMetric(Map("n" -> i.toString), i, time, Some("count"), None,
        Some("GAUGE"))), result.metrics)
    }
  }
}
