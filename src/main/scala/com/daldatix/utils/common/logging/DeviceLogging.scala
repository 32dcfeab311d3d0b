package com.daldatix.utils.common.logging

import com.typesafe.scalalogging.Logger
import org.slf4j.LoggerFactory

/**
 * Per-device logs: everything about one device goes to the logger `daldatix.device.<host>`, so the level of the
 * `daldatix` logger reaches every device log.
 */
trait DeviceLogging {

  def deviceLog(host: String): Logger = Logger(LoggerFactory.getLogger(DeviceLogging.LoggerPrefix + host))
}

object DeviceLogging extends DeviceLogging {
  val LoggerPrefix = "daldatix.device."
}
