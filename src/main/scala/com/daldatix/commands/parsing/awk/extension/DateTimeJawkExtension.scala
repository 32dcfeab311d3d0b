/*
 * Adds two Awk keywords, datetime and date, that build Joda-Time values from numeric fields and
 * return them as epoch seconds. validateArguments checks the argument count for each keyword.
 * invoke then converts each argument with toInteger and passes the optional seventh datetime
 * argument to toTimeZone. When no zone is given, both keywords read their fields in the JVM
 * default time zone.
 */
package com.daldatix.commands.parsing.awk.extension

import com.daldatix.commands.parsing.awk.DaldatixAwkSettings
import org.jawk.ext.JawkExtension
import org.joda.time.{DateTime, DateTimeZone, LocalDate, LocalDateTime}

/**
 * Allows parsing of DateTime and Date values in Awk scripts
 */
class DateTimeJawkExtension extends DaldatixJawkExtension {
  import DateTimeJawkExtension._

  override def getExtensionName(): String = "Daldatix Extended DateTime"

  override def extensionKeywords(): Array[String] = Array(KEYWORD_DATETIME, KEYWORD_DATE)

  override def getAssocArrayParameterPositions(extensionKeyword: String, numArgs: Int): Array[Int] = Array()

  override def validateArguments(keyword: String, args: Array[AnyRef]): Unit = keyword match {
    // Six fields from year down to seconds, plus an optional time zone as the seventh.
    case KEYWORD_DATETIME => JawkExtension.checkNumArgs(keyword, args, 6, 7)
    case KEYWORD_DATE => JawkExtension.checkNumArgs(keyword, args, 3)
  }

  override def invoke(keyword: String, args: Array[AnyRef], settings: DaldatixAwkSettings): Option[AnyRef] = {
    keyword match {
      case KEYWORD_DATETIME =>
        val year = toInteger(args(0))
        val month = toInteger(args(1))
        val day = toInteger(args(2))

        val hours = toInteger(args(3))
        val minutes = toInteger(args(4))
        val seconds = toInteger(args(5))

        val time = if (args.length == 7) {
          val timeZone = toTimeZone(args(6).toString)
          new DateTime(year, month, day, hours, minutes, seconds, timeZone)
        } else {
          new LocalDateTime(year, month, day, hours, minutes, seconds).toDateTime
        }

        // Integer division drops sub-second millis: in offset zone 0, 1970-01-01 00:00:01 is 1000
        // ms and returns 1.
        Some(long2Long(time.getMillis / 1000))

      case KEYWORD_DATE =>
        val year = toInteger(args(0))
        val month = toInteger(args(1))
        val day = toInteger(args(2))

        val datetime = new LocalDate(year, month, day).toDateTimeAtStartOfDay

        Some(long2Long(datetime.getMillis / 1000))

      case _ => throw new UnsupportedOperationException(keyword)
    }
  }

  private def toInteger(o: Any): Integer = {
    // Numbers are truncated by intValue, so 3.9 becomes 3. Other values are trimmed and parsed,
    // which throws NumberFormatException when they are not numeric.
    if (o.isInstanceOf[Number]) o.asInstanceOf[Number].intValue
    else o.toString.trim.toInt
  }

  /**
   * Tries the ID as given, then upper-cased so that utc finds UTC, and finally as a whole-hour
   * offset such as -5.
   */
  private def toTimeZone(o: String): DateTimeZone = {
    if (DateTimeZone.getAvailableIDs.contains(o)) {
      DateTimeZone.forID(o)
    } else if (DateTimeZone.getAvailableIDs.contains(o.toUpperCase)) {
      DateTimeZone.forID(o.toUpperCase)
    } else {
      DateTimeZone.forOffsetHours(toInteger(o))
    }
  }
}

object DateTimeJawkExtension {
  private[extension] val KEYWORD_DATETIME = "datetime"
  private[extension] val KEYWORD_DATE = "date"
}
