package com.daldatix.utils.common.monitoring.jvm

import java.lang.management.OperatingSystemMXBean
import java.util

import com.codahale.metrics.{Gauge, Metric, MetricSet}

/**
 * CPU gauges: system load average, available processors and, where the JVM offers them, the CPU load of the
 * process and of the system (0 to 1) and the CPU time of the process (ns).
 */
class CpuGaugeSet(os: OperatingSystemMXBean) extends MetricSet {

  override def getMetrics: util.Map[String, Metric] = {
    val gauges = new util.HashMap[String, Metric]()
    gauges.put("load-average", gauge(os.getSystemLoadAverage))
    gauges.put("available-processors", gauge(os.getAvailableProcessors))
    os match {
      case sunOs: com.sun.management.OperatingSystemMXBean =>
        gauges.put("process-cpu-load", gauge(sunOs.getProcessCpuLoad))
        gauges.put("system-cpu-load", gauge(sunOs.getCpuLoad))
        gauges.put("process-cpu-time", gauge(sunOs.getProcessCpuTime))
      case _ =>
    }
    gauges
  }

  private def gauge[T](value: => T): Gauge[T] = new Gauge[T] {
    override def getValue: T = value
  }
}
