/*
 * Checks the spray-json server API protocol: tasks read as the server sends them, report cards and
 * task results written as it receives them, metric messages, and the error for a missing member.
 * The shared device and its JSON fix how typed parameters are encoded, each as an object with a
 * type and a value.
 */
package com.daldatix.apidata.json

import com.daldatix.apidata.collector.InterrogationReportCard
import com.daldatix.apidata.collector.InterrogationReportCard.{InterrogationReportCardFailure, InterrogationReportCardSuccess}
import com.daldatix.apidata.collector.taskmanager._
import com.daldatix.apidata.device.{DeviceInfo, DeviceParameter}
import com.daldatix.apidata.json.ServerApiJsonProtocol._
import com.daldatix.apidata.metrics.{ComplexMetric, DoubleMetric, MetricMessage}
import org.joda.time.Duration
import org.junit.Assert._
import org.junit.Test
import spray.json._

class ServerApiJsonProtocolTest {

  /**
   * SSH_Connection_Timeout is a Joda Duration of 5000 ms, which the expected JSON writes as type
   * duration with value 5000.
   */
  private val device = DeviceInfo("d1", "r1", "10.1.1.1",
    Map("SSH_Port" -> DeviceParameter(2222), "SSH_Connection_Timeout" -> DeviceParameter(new Duration(5000))), Map("vendor" -> "cisco"))
  private val deviceJson =
    """{"deviceId":"d1","name":"r1","ipAddress":"10.1.1.1",
      | "parameters":{"SSH_Port":{"type":"int","value":2222},"SSH_Connection_Timeout":{"type":"duration","value":5000}},
      | "tags":{"vendor":"cisco"}}""".stripMargin

  @Test
  def taskListAsTheServerSendsIt(): Unit = {
    val json = s"""[{"type":"add-device","deviceInfo":$deviceJson}, {"type":"test-interrogation","requestId":"r-1","ipAddress":"10.1.1.2"}]"""

    // The array is split into elements first so each is read through the Task format, which picks
    // the case class from its type member.
    val tasks = json.parseJson.convertTo[Seq[JsValue]].map(_.convertTo[Task])

    assertEquals(Seq(AddDeviceTask(device), TestInterrogationTask("r-1", "10.1.1.2")), tasks)
    // parameters and tags may be left out; they are read as empty maps.
    val minimal = """{"type":"add-device","deviceInfo":{"deviceId":"d2","name":"r2","ipAddress":"10.1.1.3"}}"""
    assertEquals(AddDeviceTask(DeviceInfo("d2", "r2", "10.1.1.3", Map(), Map())), minimal.parseJson.convertTo[Task])
  }

  @Test
  def reportCardAndTaskResultsAsTheServerReceivesThem(): Unit = {
    val card = InterrogationReportCard(device, successful = true, wasAnyConnectionEstablished = false,
      Set(InterrogationReportCardSuccess(Map("os.name" -> "ios")), InterrogationReportCardFailure("version", "timed out")), None)

    val json = card.toJson.asJsObject
    assertEquals(deviceJson.parseJson, json.fields("device"))
    // A None notification is written as an explicit JSON null rather than being left out.
    assertEquals((JsTrue, JsFalse, JsNull), (json.fields("successful"), json.fields("wasAnyConnectionEstablished"), json.fields("notification")))
    // results is a set, so its elements are compared as compact strings; the expected strings list
    // members alphabetically.
    assertEquals(Set("""{"tags":{"os.name":"ios"},"type":"success"}""", """{"commandName":"version","message":"timed out","type":"failure"}"""),
      json.fields("results").convertTo[Set[JsValue]].map(_.compactPrint))

    // Each result is written as its fields plus a type member naming the result kind.
    val results: Seq[TaskResult] = Seq(InterrogationTaskSuccess("r-1"), InterrogationTaskFailure("r-2", "Failed", Seq("ssh: refused")))
    assertEquals(Seq("""{"requestId":"r-1","type":"interrogation-success"}""",
      """{"failures":["ssh: refused"],"message":"Failed","requestId":"r-2","type":"interrogation-failure"}"""), results.map(_.toJson.compactPrint))
  }

  @Test
  def metricMessageCarriesMetricsAsTsAndSnapshot(): Unit = {
    val message = MetricMessage(Seq(DoubleMetric(Map("im.name" -> "cpu"), 12.5, 1000L),
      ComplexMetric(Map("im.name" -> "ifaces"), JsObject("eth0" -> JsString("up")), 1000L)), Map("device-id" -> "d1"))

    // DoubleMetric is written with type ts and a number value, ComplexMetric with type snapshot
    // and its JSON value unchanged.
    assertEquals("""{"metrics":[{"tags":{"im.name":"cpu"},"timestamp":1000,"type":"ts","value":12.5},""" +
      """{"tags":{"im.name":"ifaces"},"timestamp":1000,"type":"snapshot","value":{"eth0":"up"}}],"tags":{"device-id":"d1"}}""",
      message.toJson.compactPrint)
  }

  @Test
  def missingRequiredMemberThrowsFieldMissingException(): Unit = {
    // The Task format must throw FieldMissingException naming the absent requestId; reaching fail
    // means the missing member went undetected.
    try {
      """{"type":"test-interrogation","ipAddress":"10.1.1.2"}""".parseJson.convertTo[Task]
      fail()
    } catch {
      case e: FieldMissingException => assertEquals("requestId", e.fieldName)
    }
  }
}
