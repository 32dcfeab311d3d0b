package com.daldatix.apidata.time

import com.daldatix.apidata.time.JodaTimeExtensions._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class JodaTimeExtensionsTest {

  /**
   * Months of 2024 that start on Sunday (September) through Saturday (June); a week runs from Sunday.
   */
  @Test
  def daysInFirstWeekForAMonthStartingOnEachWeekday(): Unit = {
    val firstWeekDaysByMonth = Seq(9 -> 7, 1 -> 6, 10 -> 5, 5 -> 4, 2 -> 3, 3 -> 2, 6 -> 1)
    firstWeekDaysByMonth.foreach { case (month, days) =>
      assertEquals(s"month $month", days, new DateTime(2024, month, 15, 12, 0).daysInFirstWeek)
    }
  }
}
