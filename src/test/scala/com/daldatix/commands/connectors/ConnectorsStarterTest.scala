package com.daldatix.commands.connectors

import java.nio.file.Files

import akka.actor.{ActorIdentity, Identify}
import akka.testkit.TestProbe
import com.daldatix.apidata.collector.clients.{CredentialSet, CredentialSetSubnet, HttpBasicAuthentication}
import com.daldatix.apidata.dataobjects.net.Subnet
import com.daldatix.commands.connectors.copy.CopyActor.CopyProtocol
import com.daldatix.commands.connectors.http.HttpActor.HttpProtocol
import com.daldatix.commands.connectors.ssh.SshActor.SshProtocol
import com.daldatix.commands.{CollectionProperties, CredentialsManager}
import com.daldatix.ssh.utils.SshTestDevice
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test
import standin.HttpsDeviceStandIn

import scala.concurrent.duration._

class ConnectorsStarterTest extends ConnectorsTestKit {

  /**
   * A concurrency level of 2 shows up as maxConnections below, and a single retry 100 ms apart
   * bounds how long a failing SSH connect takes.
   */
  private val config = new TypesafeConfiguration(ConfigFactory.parseString(
    "commands.clients.ssh { concurrency-level = 2, number-of-connect-retries = 1, sleep-between-connect-retries = 100 ms }").withFallback(ConfigFactory.load()))
  private val credentials = new CredentialsManager
  private val starter = new ConnectorsStarter(credentials, new ConnectorsFactory(CollectionProperties(), config, measurer))

  private def start(password: String, httpsPort: Option[Int], protocols: Set[ConnectorProtocol]): ConnectorsStarted = {
    // The SSH and HTTP basic credentials share one password, so "wrong" is wrong for both.
    credentials.placeCredentials(Seq(CredentialSet(Some(1), Seq(CredentialSetSubnet(Subnet("127.0.0.0/24"))),
      Set(sshCredentials.copy(password = password), HttpBasicAuthentication("admin", password)()))))
    await(starter.start(SshTestDevice.Address, "dev", protocols, ConnectorsConfigurationParameters(None, httpsPort, 5000, SshTestDevice.port), system))
  }

  @Test
  def connectorsStartWithTheCredentialsOfTheAddressAndFailedOnesAreStopped(): Unit = {
    val failed = start("wrong", None, Set(SshProtocol))
    assertEquals(Set(SshProtocol), failed.failed.keySet)
    assertEquals("Failed to connect to dev (127.0.0.1)", failed.failed(SshProtocol).reason)
    // the failed connector and the two that were not asked for are stopped
    val probe = TestProbe()
    // Identify is sent to every top-level user actor, and the first reply must carry no actor. The
    // check is retried for up to 10 seconds while the stops take effect.
    probe.awaitAssert({
      system.actorSelection("/user/*").tell(Identify(None), probe.ref)
      assertEquals(None, probe.expectMsgType[ActorIdentity].ref)
    }, 10.seconds)

    val device = new HttpsDeviceStandIn(Files.createTempDirectory("https-device"), basicAuth = Some(("admin", SshTestDevice.Password)))
    // The port returned by the device's start is passed as the HTTPS port.
    val started = start(SshTestDevice.Password, Some(device.start()), Set(SshProtocol, HttpProtocol, CopyProtocol))
    try {
      assertEquals(Map(), started.failed)
      assertEquals(Set(SshProtocol, HttpProtocol, CopyProtocol), started.succeeded.keySet)
      // 2 is the concurrency-level set in the config above.
      assertEquals(2, started.succeeded(SshProtocol).maxConnections)
    } finally device.stop()
  }
}
