package com.daldatix.ssh

import java.net.InetAddress

import com.daldatix.ssh.utils.SshTestDevice._
import com.daldatix.ssh.utils.{Credentials, SshPtyConfiguration, UsernamePasswordCredentials}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class PortConnectionManagerTest {
  private val host = InetAddress.getByName(Address)

  private def configuration(credentials: Credentials) = new SshClientConfiguration(Seq(credentials).asJava,
    new DefaultExecutionMethod, null, 5000L, null, Seq[String]().asJava, 0, 0, Seq[SshPtyConfiguration]().asJava)

  @Test
  def leasesClientsUpToThePoolSize(): Unit = {
    val pool = new PortConnectionManager(host, port, 1, 60000, 1000)
    val config = configuration(UsernamePasswordCredentials(User, Password))
    try {
      val hostKey = pool.checkConnectivity(config)
      val client = pool.getClient(config)
      assertEquals(hostKey, client.getDeviceSshHostKey)
      assertEquals("hello", client.doCommand("echo hello", 5000).getCommandResponse)
      assertNull(pool.getClient(config))
      assertTrue(pool.returnClient(client))
      assertSame(client, pool.getClient(config))
      client.disconnect()
      pool.invalidateClient(client)
      assertNotNull(pool.getClient(config))
    } finally pool.resetConnections()
  }

  @Test
  def clientsExpireAfterTheirOpenTimeAndInUseOnesAfterTheGraceTime(): Unit = {
    val pool = new PortConnectionManager(host, port, 2, 3000, 3000)
    val config = configuration(UsernamePasswordCredentials(User, Password))
    val returned = pool.getClient(config)
    val inUse = pool.getClient(config)
    pool.returnClient(returned)
    Thread.sleep(4000)
    assertFalse(returned.isConnected)
    assertTrue(inUse.isConnected)
    Thread.sleep(3000)
    assertFalse(inUse.isConnected)
    assertFalse(pool.returnClient(inUse))
  }
}
