package com.daldatix.collector.actors

import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.commands.CollectorCommand

import scala.concurrent.duration._

// Schedule a new job for the given device
case class ScheduleTask(device: DeviceInfo, job: CollectorCommand, initDelay: FiniteDuration = 0.seconds) extends SchedulerJobMessage
