/*
 * Makes TimeSpan usable wherever a Numeric is expected by turning each operand into its
 * millisecond count, doing the arithmetic or comparison on Longs, and wrapping results back into a
 * TimeSpan.
 */
package com.daldatix.apidata.time

object TimeInterval extends Numeric[TimeSpan] {
    override def plus(x: TimeSpan, y: TimeSpan): TimeSpan =
        TimeSpan.fromMilliseconds(x.toMilliseconds + y.toMilliseconds)

    override def minus(x: TimeSpan, y: TimeSpan): TimeSpan =
        TimeSpan.fromMilliseconds(x.toMilliseconds - y.toMilliseconds)

    /**
     * Multiplies raw milliseconds, so 2s times 3s gives 6,000,000 ms.
     */
    override def times(x: TimeSpan, y: TimeSpan): TimeSpan =
        TimeSpan.fromMilliseconds(x.toMilliseconds * y.toMilliseconds)

    override def negate(x: TimeSpan): TimeSpan =
        new TimeSpan(-1L * x.toMilliseconds)

    /**
     * Ints mean seconds here and in toInt, but milliseconds elsewhere: fromInt(2) then toLong
     * gives 2000.
     */
    override def fromInt(x: Int): TimeSpan =
        new TimeSpan(x, TimeSpan.TimePeriod.SECOND)

    override def toInt(x: TimeSpan): Int =
        x.getTotalSeconds.toInt

    override def toLong(x: TimeSpan): Long =
        x.toMilliseconds

    override def toFloat(x: TimeSpan): Float =
        // Converts milliseconds, not seconds, to Float, so a 1.5s span gives 1500.0.
        x.toMilliseconds.toFloat

    override def toDouble(x: TimeSpan): Double =
        x.toMilliseconds.toDouble

    override def compare(x: TimeSpan, y: TimeSpan): Int =
        // Orders spans by millisecond count alone, so spans built from different units compare
        // equal when they last equally long.
        x.toMilliseconds.compareTo(y.toMilliseconds)
}
