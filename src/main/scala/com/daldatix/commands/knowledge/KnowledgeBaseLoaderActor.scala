package com.daldatix.commands.knowledge

import java.nio.file.WatchEvent

import akka.actor.Props
import com.daldatix.utils.common.filesystem.{FileSystemListener, FileSystemWatcher, FileSystemWatcherActor}
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

object KnowledgeBaseLoaderActor {
  /**
   * Props for creating the file system watcher actor that reloads the knowledge base.
   *
   * @param knowledgeBase The knowledge base to reload on file system changes
   * @param baseDirectory The base directory to watch
   * @param overrideDirectory The override directory to watch
   */
  def props(knowledgeBase: KnowledgeBase,
            baseDirectory: String,
            overrideDirectory: String,
            metricMeasurer: MetricMeasurer) = {
    // Built once per props call, so every actor created from these Props shares this one watcher
    // and listener.
    val watcher = createWatcher(knowledgeBase)

    Props(new FileSystemWatcherActor(watcher, metricMeasurer, baseDirectory, overrideDirectory))
  }

  private def createWatcher(knowledgeBase: KnowledgeBase) = {
    new FileSystemWatcher(new KnowledgeBaseFileSystemListener(knowledgeBase))
  }

  /**
   * File system listener for knowledge base changes
   */
  private class KnowledgeBaseFileSystemListener(knowledgeBase: KnowledgeBase) extends FileSystemListener {
    @throws[Throwable](classOf[Throwable])
    override def onEvent(event: WatchEvent[_]): Unit = {
      // The event itself is ignored; any change of any kind triggers a full reload, one per event.
      knowledgeBase.reloadKbEntities()
    }

    override def onExit(): Unit = {}
  }

}
