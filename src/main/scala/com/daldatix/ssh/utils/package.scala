/*
 * Gives the utils package a per-host logger taken from deviceLog.
 */
package com.daldatix.ssh

import com.daldatix.utils.common.logging.DeviceLogging
import com.typesafe.scalalogging.Logger

package object utils extends DeviceLogging {
  def logger(host: String): Logger = deviceLog(host)
}
