package com.daldatix.utils.common.filesystem

import java.io.Closeable
import java.nio.file.{Paths, WatchEvent}

import akka.actor.Actor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.StrictLogging

import scala.util.control.NonFatal

/**
 * Watches the directories while it lives and hands each change to the watcher's listener, one at a time. The
 * handling of each event is timed.
 */
class FileSystemWatcherActor(watcher: FileSystemWatcher, metricMeasurer: MetricMeasurer, directories: String*)
  extends Actor with StrictLogging {

  private var watch: Option[Closeable] = None

  override def preStart(): Unit = {
    watch = Some(watcher.watch(directories.map(Paths.get(_)))(self ! _))
    logger.info(s"Watching ${directories.mkString(", ")}")
  }

  override def postStop(): Unit = {
    watch.foreach(_.close())
    watcher.onExit()
  }

  override def receive: Receive = {
    case event: WatchEvent[_] =>
      logger.debug(s"File system event ${event.kind()} on ${event.context()}")
      val timer = metricMeasurer.getTimer(s"${getClass.getName}-event").time()
      try watcher.onEvent(event)
      catch {
        case NonFatal(e) => logger.error(s"Failed handling the file system event ${event.kind()} on ${event.context()}", e)
      } finally {
        timer.stop()
      }
  }
}
