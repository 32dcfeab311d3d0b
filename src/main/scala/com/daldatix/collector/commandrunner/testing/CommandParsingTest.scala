/*
 * Reads and writes command parsing test suites as JSON with spray-json. A suite is a set of cases,
 * and each case holds a name, a simulated command input and an expected result. jsonFormat3 builds
 * each case from the implicit input and result formats, and the result format uses the metric
 * format for monitoring results. Reading then writing does not give back every field, because
 * results keep only their metrics or tags.
 */
package com.daldatix.collector.commandrunner.testing

import com.daldatix.apidata.metrics._
import com.daldatix.collector.commandrunner.{CommandParsingInput, CommandStepParsingInput}
import com.daldatix.commands.execution.{CommandExecutionResult, InterrogationCommandExecutionResult, MonitoringCommandExecutionResult}
import spray.json.DefaultJsonProtocol._
import spray.json._

/**
 * Being a Set, two cases with all-equal fields become one case.
 */
case class CommandParsingTest(cases: Set[CommandParsingTestCase])

/**
 * One test case of a command: its simulated output and the result expected from parsing it.
 */
case class CommandParsingTestCase(name: String, input: CommandParsingInput, expected: CommandExecutionResult)

object CommandParsingTest {

  /**
   * A DoubleMetric is tagged "ts" and a ComplexMetric "snapshot"; the snapshot's value stays raw
   * JSON.
   */
  implicit object MetricJsonFormat extends RootJsonFormat[Metric] {
    private val METRIC_TYPE = "type"
    private val METRIC_TAGS = "tags"
    private val METRIC_VALUE = "value"
    private val METRIC_TIMESTAMP = "timestamp"

    private val TYPE_TS = "ts"
    private val TYPE_SNAPSHOT = "snapshot"

    override def write(obj: Metric): JsValue = obj match {
      case DoubleMetric(tags, value, timestamp) =>
        JsObject(METRIC_TYPE -> TYPE_TS.toJson,
          METRIC_TAGS -> tags.tags.toJson,
          METRIC_VALUE -> value.toJson,
          METRIC_TIMESTAMP -> timestamp.toJson)

      case ComplexMetric(tags, value, timestamp) =>
        JsObject(METRIC_TYPE -> TYPE_SNAPSHOT.toJson,
          METRIC_TAGS -> tags.tags.toJson,
          METRIC_VALUE -> value,
          METRIC_TIMESTAMP -> timestamp.toJson)
    }

    /**
     * getFields returns only the fields present, in the order asked. A missing field or an unknown
     * type leaves no case matching, so read throws a MatchError. For example,
     * {"type":"ts","tags":{"h":"a"},"value":1.5,"timestamp":10} becomes DoubleMetric(Map(h -> a),
     * 1.5, 10).
     */
    override def read(json: JsValue): Metric = {
        json.asJsObject.getFields(METRIC_TYPE,METRIC_TAGS,METRIC_VALUE,METRIC_TIMESTAMP) match {
          case Seq(JsString(TYPE_TS), rawTags, rawValue, rawTimestamp) =>
            DoubleMetric(rawTags.convertTo[Map[String,String]], rawValue.convertTo[Double], rawTimestamp.convertTo[Long])

          case Seq(JsString(TYPE_SNAPSHOT), rawTags, rawValue, rawTimestamp) =>
            ComplexMetric(rawTags.convertTo[Map[String,String]], rawValue, rawTimestamp.convertTo[Long])
        }
    }
  }

  implicit object CommandExecutionResultJsonFormat extends RootJsonFormat[CommandExecutionResult] {
    private val RESULT_TYPE = "type"
    private val RESULT_VALUE = "result"

    private val TYPE_MONITORING = "monitoring"
    private val TYPE_INTERROGATION = "interrogation"

    /**
     * Only the metrics or tags are written, and the other constructor fields are dropped.
     */
    override def write(obj: CommandExecutionResult): JsValue = {
      obj match {
        case MonitoringCommandExecutionResult(metrics, _, _, _) =>
          JsObject(RESULT_TYPE -> TYPE_MONITORING.toJson,
            RESULT_VALUE -> metrics.toJson)

        case InterrogationCommandExecutionResult(tags, _) =>
          JsObject(RESULT_TYPE -> TYPE_INTERROGATION.toJson,
            RESULT_VALUE -> tags.toJson)
      }
    }

    override def read(json: JsValue): CommandExecutionResult = {
      json.asJsObject.getFields(RESULT_TYPE, RESULT_VALUE) match {
        case Seq(JsString(TYPE_MONITORING), rawValue) =>
          // The three dropped fields are filled with 0 and two separate clock reads, so a read
          // result rarely equals the one that was written.
          MonitoringCommandExecutionResult(rawValue.convertTo[Set[Metric]], 0L, System.currentTimeMillis(), System.currentTimeMillis())

        case Seq(JsString(TYPE_INTERROGATION), rawValue) =>
          InterrogationCommandExecutionResult(rawValue.convertTo[Map[String,String]])
      }
    }
  }

  /**
   * Each step is an array of its outputs, one for each combination of dynamic variables:
   * `{"steps":[[{"variables":{"if":"eth0"},"output":"..."}]]}` (JSON keys can only be strings).
   */
  implicit object CommandParsingInputJsonFormat extends RootJsonFormat[CommandParsingInput] {
    private val STEPS = "steps"
    private val VARIABLES = "variables"
    private val OUTPUT = "output"

    /**
     * Outputs have an unknown element type, so each is written through toString.
     */
    override def write(obj: CommandParsingInput): JsValue = JsObject(STEPS -> JsArray(obj.steps.map { step =>
      JsArray(step.outputs.map { case (variables, output) =>
        JsObject(VARIABLES -> variables.toJson, OUTPUT -> JsString(output.toString))
      }.toVector)
    }.toVector))

    /**
     * Every output is read back as a String.
     */
    override def read(json: JsValue): CommandParsingInput = CommandParsingInput(
      json.asJsObject.fields(STEPS).convertTo[Seq[JsValue]].map { step =>
        CommandStepParsingInput(step.convertTo[Seq[JsValue]].map { output =>
          val fields = output.asJsObject.fields
          // A missing "variables" becomes an empty map, while a missing "output" throws. If two
          // entries in a step share the same variables, toMap keeps only the last.
          fields.getOrElse(VARIABLES, JsObject()).convertTo[Map[String, String]] -> fields(OUTPUT).convertTo[String]
        }.toMap)
      })
  }

  /**
   * Maps the JSON keys "name", "input" and "expected" to the case's fields.
   */
  implicit val CommandParsingTestCaseJsonFormat: RootJsonFormat[CommandParsingTestCase] = jsonFormat3(CommandParsingTestCase)

  /**
   * A test-suite file: `{"cases":[{"name":..,"input":..,"expected":..}]}`, the cases written in the order of their names.
   */
  implicit object CommandParsingTestJsonFormat extends RootJsonFormat[CommandParsingTest] {
    /**
     * Sorting by name gives the same file every time, although the Set's iteration order is not
     * fixed.
     */
    override def write(obj: CommandParsingTest): JsValue = JsObject("cases" -> obj.cases.toSeq.sortBy(_.name).toJson)

    override def read(json: JsValue): CommandParsingTest =
      CommandParsingTest(json.asJsObject.fields("cases").convertTo[Set[CommandParsingTestCase]])
  }

}
