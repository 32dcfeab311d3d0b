/*
 * Holds a command's expected runtime, plus optional measured runtime and end time.
 */
package com.daldatix.collector.actors

case class CommandDuration(expectedRuntime: Long, actualRuntime: Option[Long] = None, endTime: Option[Long] = None)
