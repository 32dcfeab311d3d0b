/*
 * Converts the server API's messages between Scala values and spray-json trees. Device parameters
 * and device infos go both ways, tasks are only read from JSON, and task results, report cards and
 * metric messages are only written to it. Nested values go through the other implicit formats of
 * this object, so a task's deviceInfo is read by DeviceInfoFormat and its parameters by
 * DeviceParameterFormat. Readers take required members through requiredField, so a missing or null
 * member fails with FieldMissingException, while an unknown type name fails with spray's
 * DeserializationException.
 */
package com.daldatix.apidata.json

import com.daldatix.apidata.collector.InterrogationReportCard.{InterrogationReportCardFailure, InterrogationReportCardResult, InterrogationReportCardSuccess}
import com.daldatix.apidata.collector.taskmanager._
import com.daldatix.apidata.collector.InterrogationReportCard
import com.daldatix.apidata.device.{DeviceInfo, DeviceParameter}
import com.daldatix.apidata.metrics.{Metric, MetricMessage}
import com.daldatix.collector.commandrunner.testing.CommandParsingTest
import org.joda.time.Duration
import spray.json._

/**
 * The JSON of what the server API carries: tasks, task results, report cards and metric messages.
 * Polymorphic values carry a "type" member. A required member that is absent throws
 * FieldMissingException.
 */
object ServerApiJsonProtocol extends DefaultJsonProtocol with JsObjectFieldValidation {
  /**
   * Member names shared by every polymorphic value written or read here.
   */
  private val TYPE = "type"
  private val VALUE = "value"

  /**
   * {"type":"int"|"long"|"double"|"boolean"|"string"|"duration","value":..}; a duration is joda
   * milliseconds.
   */
  implicit object DeviceParameterFormat extends RootJsonFormat[DeviceParameter[_]] {
    override def write(parameter: DeviceParameter[_]): JsValue = {
      // Cases are tried in order, so a boxed Integer matches int and never long. A Duration is
      // written as its millisecond count, so 1.5 seconds becomes {"type":"duration","value":1500}.
      // Any other value type throws a serialization error.
      val (kind, value) = parameter.value match {
        case i: Int => ("int", JsNumber(i))
        case l: Long => ("long", JsNumber(l))
        case d: Double => ("double", JsNumber(d))
        case b: Boolean => ("boolean", JsBoolean(b))
        case s: String => ("string", JsString(s))
        case d: Duration => ("duration", JsNumber(d.getMillis))
        case other => serializationError(s"Unsupported device parameter value: $other")
      }
      JsObject(TYPE -> JsString(kind), VALUE -> value)
    }

    override def read(json: JsValue): DeviceParameter[_] = {
      val obj = json.asJsObject
      // The value is looked up before the type, so an object missing both members reports the
      // missing value member.
      val value = requiredField(obj, VALUE)
      requiredFieldAs[String](obj, TYPE) match {
        case "int" => DeviceParameter(value.convertTo[Int])
        case "long" => DeviceParameter(value.convertTo[Long])
        case "double" => DeviceParameter(value.convertTo[Double])
        case "boolean" => DeviceParameter(value.convertTo[Boolean])
        case "string" => DeviceParameter(value.convertTo[String])
        // The millisecond count becomes a joda Duration again, so a written duration reads back
        // equal.
        case "duration" => DeviceParameter(new Duration(value.convertTo[Long]))
        case other => deserializationError(s"Unknown device parameter type: $other")
      }
    }
  }

  implicit object DeviceInfoFormat extends RootJsonFormat[DeviceInfo] {
    override def write(device: DeviceInfo): JsValue = JsObject(
      "deviceId" -> JsString(device.deviceId),
      "name" -> JsString(device.name),
      "ipAddress" -> JsString(device.ipAddress),
      "parameters" -> device.parameters.toJson,
      "tags" -> device.tags.toJson)

    /**
     * parameters and tags may be left out (empty).
     */
    override def read(json: JsValue): DeviceInfo = {
      val obj = json.asJsObject
      // Required members fail with FieldMissingException when absent. An optional member given as
      // an explicit null is not treated as absent and fails in convertTo instead.
      DeviceInfo(
        requiredFieldAs[String](obj, "deviceId"),
        requiredFieldAs[String](obj, "name"),
        requiredFieldAs[String](obj, "ipAddress"),
        obj.fields.get("parameters").map(_.convertTo[Map[String, DeviceParameter[_]]]).getOrElse(Map.empty),
        obj.fields.get("tags").map(_.convertTo[Map[String, String]]).getOrElse(Map.empty))
    }
  }

  /**
   * {"type":"add-device","deviceInfo":{..}} or {"type":"test-interrogation","requestId":..,"ipAddress":..}.
   */
  implicit object TaskFormat extends RootJsonReader[Task] {
    override def read(json: JsValue): Task = {
      val obj = json.asJsObject
      // The type is checked first, so an unknown type fails as malformed before any other member
      // is looked up. For add-device, a member missing inside deviceInfo also surfaces as
      // FieldMissingException.
      requiredFieldAs[String](obj, TYPE) match {
        case "add-device" => AddDeviceTask(requiredFieldAs[DeviceInfo](obj, "deviceInfo"))
        case "test-interrogation" =>
          TestInterrogationTask(requiredFieldAs[String](obj, "requestId"), requiredFieldAs[String](obj, "ipAddress"))
        case other => deserializationError(s"Unknown task type: $other")
      }
    }
  }

  /**
   * {"type":"interrogation-success","requestId":..} or
   * {"type":"interrogation-failure","requestId":..,"message":..,"failures":[..]}.
   */
  implicit object TaskResultFormat extends RootJsonWriter[TaskResult] {
    /**
     * Matches both TaskResult cases; failures is written as a JSON array in its Seq order.
     */
    override def write(result: TaskResult): JsValue = result match {
      case InterrogationTaskSuccess(requestId) =>
        JsObject(TYPE -> JsString("interrogation-success"), "requestId" -> JsString(requestId))
      case InterrogationTaskFailure(requestId, message, failures) =>
        JsObject(TYPE -> JsString("interrogation-failure"), "requestId" -> JsString(requestId),
          "message" -> JsString(message), "failures" -> failures.toJson)
    }
  }

  /**
   * {"type":"success","tags":{..}} or {"type":"failure","commandName":..,"message":..}.
   */
  implicit object ReportCardResultFormat extends RootJsonWriter[InterrogationReportCardResult] {
    override def write(result: InterrogationReportCardResult): JsValue = result match {
      case InterrogationReportCardSuccess(tags) => JsObject(TYPE -> JsString("success"), "tags" -> tags.toJson)
      case InterrogationReportCardFailure(commandName, message) =>
        JsObject(TYPE -> JsString("failure"), "commandName" -> JsString(commandName), "message" -> JsString(message))
    }
  }

  /**
   * The notification is the name of a DeviceNotifications value, or null.
   */
  implicit object InterrogationReportCardFormat extends RootJsonWriter[InterrogationReportCard] {
    /**
     * results is a Set, so the array follows the set's iteration order. A notification of None is
     * written as JSON null.
     */
    override def write(card: InterrogationReportCard): JsValue = JsObject(
      "device" -> card.device.toJson,
      "successful" -> JsBoolean(card.successful),
      "wasAnyConnectionEstablished" -> JsBoolean(card.wasAnyConnectionEstablished),
      "results" -> JsArray(card.results.map(_.toJson).toVector),
      "notification" -> card.notification.map(n => JsString(n.toString)).getOrElse(JsNull))
  }

  /**
   * A metric in the form the command runner's test suites use.
   */
  implicit val MetricFormat: RootJsonFormat[Metric] = CommandParsingTest.MetricJsonFormat

  /**
   * {"metrics":[..],"tags":{..}}.
   */
  implicit object MetricMessageFormat extends RootJsonWriter[MetricMessage] {
    override def write(message: MetricMessage): JsValue =
      JsObject("metrics" -> message.metrics.toJson, "tags" -> message.tags.toJson)
  }
}
