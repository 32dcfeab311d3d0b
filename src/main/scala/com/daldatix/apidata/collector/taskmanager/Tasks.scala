package com.daldatix.apidata.collector.taskmanager

import com.daldatix.apidata.device.DeviceInfo

/**
 * A job the server hands to a collector.
 */
sealed trait Task

/**
 * Start working with a device.
 */
case class AddDeviceTask(deviceInfo: DeviceInfo) extends Task

/**
 * Check whether the collector can interrogate the device at ipAddress; answered with a TaskResult.
 */
case class TestInterrogationTask(requestId: String, ipAddress: String) extends Task

/**
 * The answer to a task, sent back to the server.
 */
sealed trait TaskResult

case class InterrogationTaskSuccess(requestId: String) extends TaskResult

/**
 * @param failures the reasons of the single failed attempts (per protocol or command)
 */
case class InterrogationTaskFailure(requestId: String, message: String, failures: Seq[String]) extends TaskResult
