/*
 * Runs HTTP steps through an HTTPS connector against an HttpsDeviceStandIn serving files from a
 * temporary folder. The tests cover an API key placed in the URL, basic authentication, refusal of
 * a wrong password at connect, and a request still answered when the connector disconnects while
 * its body is being read.
 */
package com.daldatix.commands.connectors.http

import java.nio.file.Files

import com.daldatix.apidata.collector.clients.{ApiKey, HttpBasicAuthentication, HttpCredentials}
import com.daldatix.commands.connectors.http.HttpActor.{HttpProtocol, HttpsConnectionDetails}
import com.daldatix.commands.connectors.messages.{Connected, ConnectionEstablished, ConnectionFailed, ConnectorExecutionSucceeded}
import com.daldatix.commands.connectors.{ConnectorRef, ConnectorsTestKit}
import com.daldatix.commands.remote.HttpOperation
import org.junit.Assert._
import org.junit.Test
import standin.HttpsDeviceStandIn

class HttpActorTest extends ConnectorsTestKit {

  /**
   * Writes status.json and keeps its parent folder as the served root.
   */
  private val root = Files.write(Files.createTempDirectory("https-device").resolve("status.json"), """{"up":true}""".getBytes).getParent

  /**
   * Builds a connector on the device's port, connects, runs one step and returns its body. The
   * device is stopped whatever the outcome.
   */
  private def body(device: HttpsDeviceStandIn, credentials: HttpCredentials, url: String): String = {
    val https = new ConnectorRef(HttpProtocol, system.actorOf(HttpActor.props(HttpConfiguration(Seq(device.start())), "https", measurer)))
    try {
      assertTrue(await(https.connect("127.0.0.1", "dev", HttpsConnectionDetails(Set(credentials)))).isInstanceOf[ConnectionEstablished])
      // The map path -> status turns "@path@" into "status", so "/@path@.json" asks for
      // status.json.
      await(https.execute(HttpOperation(url), "status", Map("path" -> "status"), Map())).asInstanceOf[ConnectorExecutionSucceeded[String]].result
    } finally device.stop()
  }

  @Test
  def httpsStepsWithAnApiKeyInTheUrlAndWithBasicAuthentication(): Unit = {
    // @credentials.api-key@ is filled from the ApiKey credential, giving key=k-1 in the query.
    assertEquals("""{"up":true}""", body(new HttpsDeviceStandIn(root, apiKey = Some("k-1")), ApiKey("k-1")(), "/@path@.json?key=@credentials.api-key@"))
    assertEquals("""{"up":true}""", body(new HttpsDeviceStandIn(root, basicAuth = Some(("admin", "secret"))),
      HttpBasicAuthentication("admin", "secret")(), "https://device/@path@.json"))

    val device = new HttpsDeviceStandIn(root, basicAuth = Some(("admin", "secret")))
    val https = new ConnectorRef(HttpProtocol, system.actorOf(HttpActor.props(HttpConfiguration(Seq(device.start())), "https", measurer)))
    // The wrong basic password is refused at connect time, before any step runs.
    try assertTrue(await(https.connect("127.0.0.1", "dev", HttpsConnectionDetails(Set(HttpBasicAuthentication("admin", "wrong")())))).isInstanceOf[ConnectionFailed])
    finally device.stop()
  }

  @Test
  def aDisconnectRightAfterTheResponseArrivedStillAnswersTheRequester(): Unit = {
    // 6 << 20 is 6,291,456 bytes, 6 MiB of 'x'.
    Files.write(root.resolve("big.txt"), Array.fill(6 << 20)('x'.toByte))
    val device = new HttpsDeviceStandIn(root)
    val https = new ConnectorRef(HttpProtocol, system.actorOf(HttpActor.props(HttpConfiguration(Seq(device.start())), "https", measurer)))
    try {
      assertTrue(await(https.connect("127.0.0.1", "dev", HttpsConnectionDetails(Set()))).isInstanceOf[ConnectionEstablished])
      val result = https.execute(HttpOperation("/big.txt"), "big", Map(), Map())
      // the client's busy count drops once the response arrives, while its body is still being read
      while (!result.isCompleted && await(https.getStatus()) != Connected(HttpProtocol, Int.MaxValue, 0)) {}
      // Disconnecting here, while the body may still be read, must not lose the answer; the full 6
      // MiB must still arrive.
      https.disconnect()
      assertEquals(6 << 20, await(result).asInstanceOf[ConnectorExecutionSucceeded[String]].result.length)
    } finally device.stop()
  }
}
