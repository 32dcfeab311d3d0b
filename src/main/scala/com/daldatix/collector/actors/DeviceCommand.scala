/*
 * Pairs a device id with a command name and that command's interval.
 */
package com.daldatix.collector.actors

import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.commands.CollectorMonitoringCommand

case class DeviceCommand(deviceId: String, commandName: String, interval: Long) {
  /**
   * The command's interval must be defined, or get throws; it is stored in milliseconds.
   */
  def this(device: DeviceInfo, command: CollectorMonitoringCommand) = this(device.deviceId, command.meta.name, command.meta.interval.get.toMillis)
}
