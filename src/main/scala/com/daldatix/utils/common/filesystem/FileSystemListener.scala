package com.daldatix.utils.common.filesystem

import java.nio.file.WatchEvent

/**
 * Told of the changes under watched directories.
 */
trait FileSystemListener {
  @throws[Throwable](classOf[Throwable])
  def onEvent(event: WatchEvent[_]): Unit

  /**
   * Called once the watching has stopped.
   */
  def onExit(): Unit
}
