package com.daldatix.apidata.json

import com.daldatix.apidata.collector.InterrogationReportCard.{InterrogationReportCardFailure, InterrogationReportCardSuccess}
import com.daldatix.apidata.collector.taskmanager._
import com.daldatix.apidata.collector.{DeviceNotifications, InterrogationReportCard}
import com.daldatix.apidata.device.{DeviceInfo, DeviceParameter}
import com.daldatix.apidata.json.ServerApiJsonProtocol._
import com.daldatix.apidata.metrics.{ComplexMetric, DoubleMetric, MetricMessage}
import org.joda.time.Duration
import org.junit.Assert._
import org.junit.Test
import spray.json._

class ServerApiJsonProtocolTest {

  private val device = DeviceInfo("d1", "r1", "10.1.1.1",
    Map("SSH_Port" -> DeviceParameter(2222), "SSH_Connection_Timeout" -> DeviceParameter(new Duration(5000))), Map("vendor" -> "cisco"))

  @Test
  def taskListAsTheServerSendsIt(): Unit = {
    val json =
      """[{"type":"add-device","deviceInfo":{"deviceId":"d1","name":"r1","ipAddress":"10.1.1.1",
        |   "parameters":{"SSH_Port":{"type":"int","value":2222},"SSH_Connection_Timeout":{"type":"duration","value":5000}},
        |   "tags":{"vendor":"cisco"}}},
        | {"type":"test-interrogation","requestId":"r-1","ipAddress":"10.1.1.2"}]""".stripMargin

    val tasks = json.parseJson.convertTo[Seq[Task]]

    assertEquals(Seq(AddDeviceTask(device), TestInterrogationTask("r-1", "10.1.1.2")), tasks)
    assertEquals(tasks, tasks.toJson.compactPrint.parseJson.convertTo[Seq[Task]])
    val minimal = """{"type":"add-device","deviceInfo":{"deviceId":"d2","name":"r2","ipAddress":"10.1.1.3"}}"""
    assertEquals(AddDeviceTask(DeviceInfo("d2", "r2", "10.1.1.3", Map(), Map())), minimal.parseJson.convertTo[Task])
  }

  @Test
  def reportCardAndTaskResultsAsTheServerReceivesThem(): Unit = {
    val card = InterrogationReportCard(device, successful = true, wasAnyConnectionEstablished = true,
      Set(InterrogationReportCardSuccess(Map("os.name" -> "ios")), InterrogationReportCardFailure("version", "timed out")),
      Some(DeviceNotifications.MissingPrivilegedCredentials))

    val json = card.toJson.asJsObject
    assertEquals(JsString("missing-privileged-credentials"), json.fields("notification"))
    assertEquals(card, json.compactPrint.parseJson.convertTo[InterrogationReportCard])
    val demoCard = InterrogationReportCard(device, true, true, Set(), None)
    assertEquals(JsNull, demoCard.toJson.asJsObject.fields("notification"))
    assertEquals(demoCard, demoCard.toJson.convertTo[InterrogationReportCard])

    val results: Seq[TaskResult] = Seq(InterrogationTaskSuccess("r-1"), InterrogationTaskFailure("r-2", "Failed", Seq("ssh: refused")))
    assertEquals("""{"requestId":"r-1","type":"interrogation-success"}""", results.head.toJson.compactPrint)
    assertEquals(results, results.toJson.convertTo[Seq[TaskResult]])
  }

  @Test
  def metricMessageCarriesMetricsAsTsAndSnapshot(): Unit = {
    val message = MetricMessage(Seq(DoubleMetric(Map("im.name" -> "cpu"), 12.5, 1000L),
      ComplexMetric(Map("im.name" -> "ifaces"), JsObject("eth0" -> JsString("up")), 1000L)), Map("device-id" -> "d1"))

    val json = message.toJson
    assertEquals("""{"tags":{"im.name":"cpu"},"timestamp":1000,"type":"ts","value":12.5}""",
      json.asJsObject.fields("metrics").asInstanceOf[JsArray].elements.head.compactPrint)
    assertEquals(message, json.convertTo[MetricMessage])
  }

  @Test
  def missingRequiredMemberThrowsFieldMissingException(): Unit = {
    try {
      """{"type":"test-interrogation","ipAddress":"10.1.1.2"}""".parseJson.convertTo[Task]
      fail()
    } catch {
      case e: FieldMissingException => assertEquals("requestId", e.fieldName)
    }
  }
}
