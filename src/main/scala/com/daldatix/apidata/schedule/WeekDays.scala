/*
 * Holds the number of days in a week as a shared constant.
 */
package com.daldatix.apidata.schedule

object WeekDays {
  val DAYS_IN_WEEK = 7
}
