package com.daldatix.apidata.time

object TimeUtils {
  /**
   * Sleeps for millis (nothing when not positive). An interrupt ends the sleep early and is kept
   * on the thread instead of being thrown.
   */
  def safeSleep(millis: Long): Unit = {
    if (millis > 0) {
      try Thread.sleep(millis)
      catch {
        case _: InterruptedException => Thread.currentThread().interrupt()
      }
    }
  }
}
