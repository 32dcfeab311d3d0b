package com.daldatix.collector.actors

// Signals that the job of the given tick has been executed
case class TaskExecuted(tick: JobTick)
