package com.daldatix.utils.common.logging

import com.daldatix.apidata.device.DeviceInfo
import com.typesafe.scalalogging.Logger
import org.slf4j.LoggerFactory

/**
 * Per-device logs: everything about one device goes to the logger `daldatix.device.<host>`, so the level of the
 * `daldatix` logger reaches every device log.
 */
trait DeviceLogging {

  def deviceLog(host: String): Logger = Logger(LoggerFactory.getLogger(DeviceLogging.LoggerPrefix + host))

  /**
   * The log of the device's IP address.
   */
  def deviceLog(device: DeviceInfo): Logger = deviceLog(device.ipAddress)
}

object DeviceLogging extends DeviceLogging {
  val LoggerPrefix = "daldatix.device."
}
