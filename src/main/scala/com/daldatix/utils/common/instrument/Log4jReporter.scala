package com.daldatix.utils.common.instrument

import com.codahale.metrics.{MetricRegistry, Slf4jReporter}

/**
 * Reports metrics to a logger: Dropwizard's [[Slf4jReporter]].
 */
object Log4jReporter {
  def forRegistry(registry: MetricRegistry): Slf4jReporter.Builder = Slf4jReporter.forRegistry(registry)
}
