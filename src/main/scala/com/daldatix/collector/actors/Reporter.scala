package com.daldatix.collector.actors

/**
 * A single shared instance that carries no data, so every report request is identical.
 */
case object ReportMetrics
