/*
 * Timer message carrying a device, its interval in seconds as step, and the queues replayed on
 * each tick.
 */
package com.daldatix.collector

import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.apidata.metrics.Metric

case class SimulateNextMetric(device: DeviceInfo, step:Int, metrics: Set[scala.collection.mutable.Queue[Metric]])
