package com.daldatix.utils.common.boot.config

import com.typesafe.config.{Config, ConfigFactory}

object TypesafeConfigurationFactory {

  /**
   * The application configuration: system properties, application.conf (or -Dconfig.file) and the reference.conf
   * of every jar.
   */
  def load(): TypesafeConfiguration = new TypesafeConfiguration(ConfigFactory.load())

  /**
   * The configuration of the actor system of an application: the `akka` section of the application's own section,
   * if it has one, over the whole configuration.
   */
  def loadAkkaConfiguration(appName: String): Config = {
    val config = ConfigFactory.load()
    val appAkkaPath = s"$appName.akka"
    if (config.hasPath(appAkkaPath)) config.getConfig(appName).withOnlyPath("akka").withFallback(config)
    else config
  }
}
