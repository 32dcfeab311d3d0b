/*
 * Base class for connector tests. Each test instance gets its own actor system and metric
 * measurer, both implicit for subclasses. It also provides helpers to build SSH settings, wait on
 * futures with a bound, and connect a connector, failing the test unless the connection is
 * established.
 */
package com.daldatix.commands.connectors

import akka.actor.ActorSystem
import akka.testkit.TestKit
import com.daldatix.apidata.collector.clients.SshUsernamePasswordCredentials
import com.daldatix.commands.connectors.messages.{ConnectionDetails, ConnectionEstablished}
import com.daldatix.commands.connectors.ssh.SshConfiguration
import com.daldatix.ssh.utils.SshTestDevice
import com.daldatix.utils.common.instrument.measures.ActiveMetricMeasurer
import org.junit.After
import org.junit.Assert.assertTrue

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/**
 * An actor system per test and the connector settings shared by the connector and execution tests; SSH goes to the
 * device stand-in of [[SshTestDevice]].
 */
abstract class ConnectorsTestKit {
  implicit val system: ActorSystem = ActorSystem("connectors-test")
  implicit val measurer: ActiveMetricMeasurer = new ActiveMetricMeasurer

  val sshCredentials = SshUsernamePasswordCredentials(SshTestDevice.User, SshTestDevice.Password, Some(SshTestDevice.EnablePassword), "")

  def sshConfiguration(port: Int = SshTestDevice.port): SshConfiguration =
    // Positionally these are: client and command timeouts of 5000, the port, concurrency 2, 1
    // minute maximum open time, 5 seconds grace, 1 retry 100 ms apart, and no pty line
    // configurations.
    SshConfiguration(5000, 5000, port, 2, 1.minute, 5.seconds, 1, 100.millis, Nil)

  /**
   * Await.result rethrows a failed future's exception and throws a timeout after 30 seconds.
   */
  def await[T](future: Future[T]): T = Await.result(future, 30.seconds)

  /**
   * Returns the connector itself so that a field can be built and connected in one expression.
   */
  def connected(connector: ConnectorRef, details: ConnectionDetails): ConnectorRef = {
    val attempt = await(connector.connect(SshTestDevice.Address, "dev", details))
    assertTrue(attempt.toString, attempt.isInstanceOf[ConnectionEstablished])
    connector
  }

  @After
  def shutdown(): Unit = TestKit.shutdownActorSystem(system)
}
