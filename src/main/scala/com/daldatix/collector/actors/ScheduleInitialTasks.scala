package com.daldatix.collector.actors

import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.commands.CollectorCommand

// Schedule the initial set of jobs of the given device
case class ScheduleInitialTasks(device: DeviceInfo, jobs: List[CollectorCommand]) extends SchedulerJobMessage
