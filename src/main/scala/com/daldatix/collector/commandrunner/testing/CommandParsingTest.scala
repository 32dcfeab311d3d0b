package com.daldatix.collector.commandrunner.testing

import com.daldatix.apidata.metrics._
import com.daldatix.commands.execution.{CommandExecutionResult, InterrogationCommandExecutionResult, MonitoringCommandExecutionResult}
import spray.json.DefaultJsonProtocol._
import spray.json._

case class CommandParsingTest(cases: Set[CommandParsingTestCase])

object CommandParsingTest {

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

      // The snapshot value is already a JsValue and is embedded as is, unlike the ts value, which
      // is converted from a Double.
      case ComplexMetric(tags, value, timestamp) =>
        JsObject(METRIC_TYPE -> TYPE_SNAPSHOT.toJson,
          METRIC_TAGS -> tags.tags.toJson,
          METRIC_VALUE -> value,
          METRIC_TIMESTAMP -> timestamp.toJson)
    }

    override def read(json: JsValue): Metric = {
        // getFields skips absent keys, so a missing field or an unknown type string fails this
        // match with a MatchError.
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

    override def write(obj: CommandExecutionResult): JsValue = {
      obj match {
        // Only the metrics are written; the other three fields are dropped and do not survive a
        // round trip.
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
          // The dropped fields come back as 0 and the current clock time, so a read result can
          // differ from the one written.
          MonitoringCommandExecutionResult(rawValue.convertTo[Set[Metric]], 0L, System.currentTimeMillis(), System.currentTimeMillis())

        case Seq(JsString(TYPE_INTERROGATION), rawValue) =>
          InterrogationCommandExecutionResult(rawValue.convertTo[Map[String,String]])
      }
    }
  }

}
