package com.daldatix.collector.actors

import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.commands.CollectorMonitoringCommand

// Reschedule a previously executed job to run
case class RescheduleTask(device: DeviceInfo, job: CollectorMonitoringCommand) extends SchedulerJobMessage
