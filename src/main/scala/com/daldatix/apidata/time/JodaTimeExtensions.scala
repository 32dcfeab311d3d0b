package com.daldatix.apidata.time

import com.daldatix.apidata.schedule.WeekDays
import org.joda.time.DateTime

/**
  * Time extensions of the Joda DateTime class
  */
object JodaTimeExtensions {
	implicit class JodaDateTimeExtensions(val date: DateTime) extends AnyVal {
		// Gets the day of the week, but starting the week from Sunday
		def dayOfWeekFromSunday: Int = 1 + (date.getDayOfWeek % WeekDays.DAYS_IN_WEEK)

		// Number of days in the first week of the current month, including partial week (can be from 1 to 7)
		def daysInFirstWeek: Int = {
			// Midnight on day DAYS_IN_WEEK of this month. If that day is a Sunday, the result is 7
			// - 1 = 6.
			val seventhDay = new DateTime(date.getYear, date.getMonthOfYear, WeekDays.DAYS_IN_WEEK, 0, 0)
			WeekDays.DAYS_IN_WEEK - (seventhDay.dayOfWeekFromSunday % WeekDays.DAYS_IN_WEEK)
		}
	}
}
