package com.daldatix.apidata.device

/**
 * A device the collector works with, as the server hands it over.
 *
 * @param deviceId   the server's id of the device
 * @param name       the device's name
 * @param ipAddress  the address the collector connects to
 * @param parameters per-device connection parameters (ports, timeouts ...), by name
 * @param tags       the device's tags
 */
case class DeviceInfo(deviceId: String,
                      name: String,
                      ipAddress: String,
                      parameters: Map[String, DeviceParameter[_]],
                      tags: Map[String, String]) {
  /**
   * Name and address together, e.g. "r1(10.1.1.1)".
   */
  def fullName: String = s"$name($ipAddress)"
}
