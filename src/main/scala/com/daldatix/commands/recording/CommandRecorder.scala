/*
 * Writes recorded command events as INFO log lines tagged per device through a "device-ip" MDC
 * key, so an appender can split them by device. Recording counts as enabled only while the logger
 * has INFO enabled. The encrypted variant encrypts each event before delegating. If encryption
 * fails, it logs an error instead.
 */
package com.daldatix.commands.recording

import com.daldatix.utils.common.crypto.RootDaldatixCipher
import com.daldatix.utils.common.crypto.v1.DaldatixCipherV1.{default => DaldatixCipherV1Default}
import org.slf4j.{Logger, MDC}

import scala.util.{Failure, Success}

trait CommandRecorder {

  val logger: Logger

  def isRecordingEnabled: Boolean

  def record(appender: String, event: String): Unit
}

class SiftCommandRecorder(val logger: Logger) extends CommandRecorder {

  private val APPENDER_KEY = "device-ip"

  override def isRecordingEnabled: Boolean = {
    logger.isInfoEnabled
  }

  override def record(appender: String, event: String): Unit = {
    if (isRecordingEnabled) {
      // The device IP is in this thread's MDC during the call only.
      MDC.put(APPENDER_KEY, appender)
      logger.info(event)
      MDC.remove(APPENDER_KEY)
    }
  }
}

class EncryptedSiftCommandRecorder(logger: Logger) extends SiftCommandRecorder(logger) {

  private val cipher = RootDaldatixCipher(DaldatixCipherV1Default)

  override def record(appender: String, event: String): Unit = {
    if (isRecordingEnabled) {
      cipher.encrypt(event) match {
        case Success(encrypted) => super.record(appender, encrypted)
        // The event is dropped: nothing is recorded for it, only the error is logged.
        case Failure(e) => logger.error("Encryption failed", e)
      }
    }
  }
}
