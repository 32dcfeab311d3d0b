/*
 * Replaces the running logback configuration with the bundled logback-app.xml, after setting the
 * LOGS_DIR context property that its file appenders use.
 */
package com.daldatix.utils.common.logging

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran.JoranConfigurator
import org.slf4j.LoggerFactory

/**
 * Reconfigures logback from the bundled `logback-app.xml`, whose file appenders write under the given directory.
 */
object LogbackLoggerConfigurator {
  val LogsDirectoryProperty = "LOGS_DIR"
  private val ConfigurationResource = "/logback-app.xml"

  def configure(logsDirectory: String): Unit = {
    val context = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]
    val configurator = new JoranConfigurator
    configurator.setContext(context)
    // reset drops the current appenders and properties, so the property must be put after it and
    // before doConfigure reads the file.
    context.reset()
    context.putProperty(LogsDirectoryProperty, logsDirectory)
    configurator.doConfigure(getClass.getResource(ConfigurationResource))
  }
}
