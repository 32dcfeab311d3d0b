/*
 * Supplies implicit conversions from TimeSpan to Scala durations, mapping the millisecond count
 * directly.
 */
package com.daldatix.apidata

import scala.concurrent.duration.{Duration, DurationLong, FiniteDuration}

/**
  * Some implicit converters for TimeSpan
  */
package object time {

    implicit def timespanToFiniteDuration(timeSpan : TimeSpan): FiniteDuration = {
        // Throws rather than returning Duration.Inf, which is not a FiniteDuration.
        if (timeSpan.isInfiniteTimeSpan()) throw new IllegalArgumentException("Infinite timespan cannot be converted to finite duration")
        timeSpan.toMilliseconds millis
    }

    implicit def timespanToDuration(timeSpan : TimeSpan): Duration = {
        // Infinite spans map to Duration.Inf instead of throwing.
        if (timeSpan.isInfiniteTimeSpan()) Duration.Inf
        else timeSpan.toMilliseconds millis
    }
}
