package com.daldatix.utils.common.insight

import org.slf4j.{Logger, LoggerFactory}

/**
 * Writes insight events as CSV records: the event type, then the field values in the order of the field names.
 * Values must not hold separators (`,`, line breaks); callers remove them.
 */
class InsightsLogger(logger: Logger = LoggerFactory.getLogger(InsightsLogger.LoggerName)) {

  def write(eventType: String, fields: Map[String, String]): Unit =
    logger.info((eventType +: fields.toSeq.sortBy(_._1).map(_._2)).mkString(","))
}

object InsightsLogger {
  val LoggerName = "insights"
}
