package com.daldatix.utils.common.boot.config

import com.typesafe.config.ConfigException
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class TypesafeConfigurationTest {

  @Test
  def loadsTheApplicationConfiguration(): Unit = {
    val app = TypesafeConfigurationFactory.load().getConfig("daldatix-demo-collector")

    assertEquals(60.seconds, app.getDuration("commands.clients.ssh.default-timeout"))
    assertEquals(3L, app.getLong("commands.clients.ssh.number-of-connect-retries"))
    assertEquals(Some(false), app.getOptional[Boolean]("metricRegistry.CSVReporter"))
    assertEquals(None, app.getOptional[Int]("lock-port"))
    assertEquals(0.5, new TypesafeConfiguration(com.typesafe.config.ConfigFactory.parseString("pct = 0.5"))
      .get("pct", ConfigLoader.doubleLoader), 0.0)
    try {
      app.getString("no.such.key")
      fail("a missing key must throw")
    } catch {
      case _: ConfigException.Missing =>
    }

    val akka = TypesafeConfigurationFactory.loadAkkaConfiguration("daldatix-demo-collector")
    Seq("commands-dispatcher", "ssh-actor-dispatcher", "http-actor-dispatcher")
      .foreach(name => assertTrue(name, akka.hasPath(s"akka.dispatchers.$name")))
  }
}
