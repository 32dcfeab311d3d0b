/*
 * Builds a record context only when a recorder is given and reports recording enabled; otherwise
 * it returns None, so callers record nothing.
 */
package com.daldatix.commands.recording

import com.daldatix.commands.CollectorCommand

trait CommandRecordingSupport {
  def getRecordContext(recorder: Option[CommandRecorder], command: CollectorCommand, deviceIp: String): Option[CommandRecordContext] = {
    recorder.filter(_.isRecordingEnabled)
      .map { enabledRecorder =>
        new CommandRecordContext(
          recordCallback = enabledRecorder.record,
          commandName = command.meta.name,
          commandType = command.meta.commandType,
          deviceIp = deviceIp)
      }
  }
}
