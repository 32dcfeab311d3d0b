/*
 * End-to-end tests of DemoCollector. A temporary home holds a knowledge-base indicator and
 * recorded device output, a local HTTP server on a free port hands out tasks and records what the
 * collector posts, and the assertions wait until report cards, task results and replayed metrics
 * arrive. A device folder without device_data.json must stop startup.
 */
package com.daldatix.collector

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import akka.actor.ActorSystem
import akka.testkit.{TestKit, TestProbe}
import com.daldatix.apidata.collector.taskmanager.{InterrogationTaskFailure, InterrogationTaskSuccess, TaskResult}
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.apidata.json.ServerApiJsonProtocol._
import com.daldatix.apidata.metrics.Metric
import com.daldatix.utils.common.boot.Environment
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.EmptyMeasurer
import com.typesafe.config.ConfigFactory
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.{After, Test}
import spray.json._
import standin.ServerStandIn

import scala.concurrent.duration._

class DemoCollectorTest {

  private implicit val system: ActorSystem = ActorSystem("demo-collector-test")
  private val server = new ServerStandIn
  private val home = Files.createTempDirectory("demo-home").toFile

  @After
  def tearDown(): Unit = {
    server.stop()
    TestKit.shutdownActorSystem(system)
    FileUtils.deleteDirectory(home)
  }

  private def write(path: String, text: String): Unit = FileUtils.writeStringToFile(new File(home, path), text, UTF_8)

  /** The demo section of application.conf, against the stand-in at the port. */
  private def environment(port: Int) = Environment("demo-1", home, new TypesafeConfiguration(
    ConfigFactory.parseString(s"""server.url = "http://127.0.0.1:$port"\nreporter.interval = 200ms""")
      .withFallback(ConfigFactory.load().getConfig("daldatix-demo-collector"))))

  @Test
  def replaysRecordedDeviceToTheServer(): Unit = {
    // The recorded output below has im.step 60, yet the replayed metrics are expected with im.step
    // 1, matching this indicator's 1 second interval.
    write("knowledge-base/cpu.ind",
      """#! META
        |name: demo-cpu
        |description: cpu
        |type: monitoring
        |monitoring_interval: 1 second
        |#! REMOTE::SSH
        |show cpu
        |#! PARSER::AWK
        |{ }""".stripMargin)
    // device_data.json gives the IP and tags the report card must carry; the add-device task below
    // uses the same address.
    write("demo/data/r1/device_data.json", """{"ip": "127.0.0.11", "tags": {"vendor": "v", "os.name": "os"}}""")
    write("demo/data/r1/cpu.output",
      """{"command": "demo-cpu", "metrics": [{"tags": {"im.name": "cpu", "im.step": "60"}, "values": ["1", "2"]}]}""")
    // Port 0 lets the server pick a free port, which start returns and the configuration then
    // points at.
    val port = server.start(0)
    server.addTasks(
      """[{"type": "add-device", "deviceInfo": {"deviceId": "d1", "name": "r1", "ipAddress": "127.0.0.11"}},
        | {"type": "test-interrogation", "requestId": "r-1", "ipAddress": "127.0.0.11"},
        | {"type": "test-interrogation", "requestId": "r-2", "ipAddress": "127.0.0.99"}]""".stripMargin.parseJson)

    DemoCollector.start(environment(port), system, EmptyMeasurer)

    // awaitAssert reruns the block until all assertions pass or 15 seconds run out, since the
    // collector posts asynchronously every 200 ms.
    TestProbe().awaitAssert({
      val cards = server.received(ServerStandIn.ReportCards).map(_.body.asJsObject.fields("device").convertTo[DeviceInfo])
      assertEquals(Seq(Map("vendor" -> "v", "os.name" -> "os")), cards.map(_.tags))
      val results = server.received(ServerStandIn.TaskResults).map(_.body).toSet
      assertEquals(Set[TaskResult](InterrogationTaskSuccess("r-1"),
        InterrogationTaskFailure("r-2", "Failed to communicate to device 127.0.0.99", Seq())).map(_.toJson), results)
      val metrics = server.received(ServerStandIn.Metrics).flatMap(_.body.asJsObject.fields("metrics").convertTo[Seq[Metric]])
      // The recorded values 1 and 2 followed by 1 again show the recording replaying from its
      // start once exhausted.
      assertEquals(Seq(1.0, 2.0, 1.0), metrics.take(3).map(_.value))
      metrics.foreach(m => assertEquals(Map("im.name" -> "cpu", "im.step" -> "1", "device-id" -> "d1"), m.tags))
    }, 15.seconds)
    assertTrue(server.received(ServerStandIn.Hello).nonEmpty)
  }

  @Test
  def deviceFolderWithoutDeviceDataStopsStartup(): Unit = {
    // A device folder without device_data.json is enough for start to throw instead of returning.
    new File(home, "demo/data/r1").mkdirs()
    try {
      DemoCollector.start(environment(server.start(0)), system, EmptyMeasurer)
      fail("started without device_data.json")
    } catch {
      case e: RuntimeException => assertTrue(e.getMessage, e.getMessage.startsWith("Couldn't find device_data.json"))
    }
  }
}
