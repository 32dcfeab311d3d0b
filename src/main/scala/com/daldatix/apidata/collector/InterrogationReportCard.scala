package com.daldatix.apidata.collector

import com.daldatix.apidata.collector.InterrogationReportCard.InterrogationReportCardResult
import com.daldatix.apidata.device.DeviceInfo

/**
 * What an interrogation of a device found, as sent to the server.
 *
 * @param results      the tags found by commands that succeeded and the commands that failed
 * @param notification something the device's owner should act on
 */
case class InterrogationReportCard(device: DeviceInfo,
                                   successful: Boolean,
                                   wasAnyConnectionEstablished: Boolean,
                                   results: Set[InterrogationReportCardResult],
                                   notification: Option[DeviceNotifications.DeviceNotification])

object InterrogationReportCard {
  sealed trait InterrogationReportCardResult

  case class InterrogationReportCardSuccess(tags: Map[String, String]) extends InterrogationReportCardResult

  case class InterrogationReportCardFailure(commandName: String, message: String) extends InterrogationReportCardResult
}

object DeviceNotifications extends Enumeration {
  type DeviceNotification = Value
}
