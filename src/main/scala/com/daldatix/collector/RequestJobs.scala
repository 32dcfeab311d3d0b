/*
 * Message that makes MetricReportingActor poll the server for pending tasks.
 */
package com.daldatix.collector

case object RequestJobs
