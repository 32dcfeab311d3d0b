package com.daldatix.collector.actors

/**
 * A message to the job scheduler; its subtypes are declared in their own files.
 */
trait SchedulerJobMessage
