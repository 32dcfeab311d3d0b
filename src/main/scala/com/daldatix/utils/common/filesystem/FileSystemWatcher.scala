/*
 * Watches directory trees with the JDK WatchService. watch registers every existing directory,
 * then a daemon thread takes signalled keys, registers directories created later and hands each
 * event to the callback until the returned Closeable closes the service. onEvent and onExit just
 * forward to the listener.
 */
package com.daldatix.utils.common.filesystem

import java.io.Closeable
import java.nio.file.StandardWatchEventKinds._
import java.nio.file._

import com.typesafe.scalalogging.StrictLogging

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

/**
 * Watches directory trees and hands their changes to a listener.
 */
class FileSystemWatcher(listener: FileSystemListener) extends StrictLogging {

  /**
   * Starts watching the directories and every directory below them (also those created later) on a daemon
   * thread, which gives each event to publish.
   *
   * @return stops the watching
   */
  def watch(directories: Seq[Path])(publish: WatchEvent[_] => Unit): Closeable = {
    val watchService = FileSystems.getDefault.newWatchService()

    def register(root: Path): Unit = {
      // Files.walk yields the root too, so it is registered along with its subdirectories; closing
      // the stream frees its directory handles.
      val tree = Files.walk(root)
      try tree.iterator.asScala.filter(Files.isDirectory(_))
        .foreach(_.register(watchService, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE))
      finally tree.close()
    }

    directories.foreach(register)

    val thread = new Thread(new Runnable {
      override def run(): Unit = {
        try {
          while (true) {
            val key = watchService.take()
            val directory = key.watchable().asInstanceOf[Path]
            key.pollEvents().asScala.foreach { event =>
              event.context() match {
                // A new subdirectory is registered before its event is published, so events inside
                // it are seen from then on.
                case name: Path if event.kind() == ENTRY_CREATE && Files.isDirectory(directory.resolve(name)) =>
                  register(directory.resolve(name))
                case _ =>
              }
              publish(event)
            }
            // A key that is not reset is never signalled again, so later events of this directory
            // would be lost.
            key.reset()
          }
        } catch {
          // Closing the service makes take throw ClosedWatchServiceException, which ends the loop
          // without logging.
          case _: ClosedWatchServiceException | _: InterruptedException =>
          case NonFatal(e) => logger.error(s"Stopped watching $directories", e)
        }
      }
    }, "file-system-watcher")
    thread.setDaemon(true)
    thread.start()

    new Closeable {
      override def close(): Unit = watchService.close()
    }
  }

  def onEvent(event: WatchEvent[_]): Unit = listener.onEvent(event)

  def onExit(): Unit = listener.onExit()
}
