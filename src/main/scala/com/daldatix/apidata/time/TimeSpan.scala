package com.daldatix.apidata.time

/**
 * A span of time in milliseconds. Long.MaxValue milliseconds stands for an infinite span.
 */
case class TimeSpan(milliseconds: Long) {
  def this(amount: Long, period: TimeSpan.TimePeriod) = this(amount * period.milliseconds)

  def toMilliseconds: Long = milliseconds

  def getTotalSeconds: Long = milliseconds / TimeSpan.TimePeriod.SECOND.milliseconds

  def isInfiniteTimeSpan(): Boolean = milliseconds == Long.MaxValue
}

object TimeSpan {
  sealed abstract class TimePeriod(val milliseconds: Long)

  object TimePeriod {
    case object SECOND extends TimePeriod(1000L)
  }

  def fromMilliseconds(milliseconds: Long): TimeSpan = new TimeSpan(milliseconds)
}
