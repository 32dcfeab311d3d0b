/*
 * Loads collector commands by compiling every "ind" file under a main directory and an override
 * directory, then merging the two so that override entries win by name. The merged result is
 * published as an immutable set under a readers-writer lock. KnowledgeBaseConfiguration resolves
 * both directories against the environment's home directory and creates any that are missing.
 * KnowledgeBaseFactory builds the base, runs the first load and throws if no command was loaded;
 * its actor-aware variant also starts a loader actor with the same paths. Version metadata is read
 * lazily, once, from a properties file under the main path.
 */
package com.daldatix.commands.knowledge

import java.io.File
import java.nio.file.Path
import java.util.Properties

import akka.actor.ActorRefFactory
import com.amazonaws.util.StringInputStream
import com.daldatix.commands.dsl.{CollectorCommandDslCompiler, CollectorCommandDslCompilerFactory}
import com.daldatix.commands.{CollectorCommand, CollectorCommandType}
import com.daldatix.utils.common.boot.Environment
import com.daldatix.utils.common.concurrency.ReadersWriterLockHelper
import com.daldatix.utils.common.filesystem.FileUtils
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.StrictLogging
import org.apache.commons.io.FilenameUtils

import scala.util.control.NonFatal
import scala.util.{Failure, Success}

object KnowledgeBase {
  private val EXTENSION = "ind"
  private val VERSION_PROPERTIES_PATH = "meta/knowledge-version.properties"
  private val UNKNOWN_VERSION = "Unknown"
}

case class KnowledgeBaseConfiguration(mainPath: String, overridePath: String)

object KnowledgeBaseConfiguration {
  def apply(env: Environment): KnowledgeBaseConfiguration = {
    def readOrCreatePath(kbPath: String): String = {
      val knowledgeFile = new File(kbPath)
      // A relative path is resolved under the home directory, so "kb" with home /opt/app becomes
      // /opt/app/kb; an absolute path is used unchanged.
      val knowledgePath = if (knowledgeFile.isAbsolute) knowledgeFile else new File(env.homeDirectory, kbPath)
      if (!knowledgePath.exists()) {
        knowledgePath.mkdirs()
      }

      knowledgePath.toString
    }

    val mainPath = readOrCreatePath(env.config.getString("commands.knowledge.base-directory"))
    val overridePath = readOrCreatePath(env.config.getString("commands.knowledge.overwrite-directory"))
    KnowledgeBaseConfiguration(mainPath = mainPath, overridePath = overridePath)
  }
}

class KnowledgeBaseFactory  {
  def create(mainPath: String, overridePath: String, context: ActorRefFactory, metricMeasurer: MetricMeasurer): KnowledgeBase = {
    val kb = create(mainPath, overridePath)
    // Akka rejects duplicate child names, so with this fixed name the variant can run at most once
    // per context.
    context.actorOf(KnowledgeBaseLoaderActor.props(kb, mainPath, overridePath, metricMeasurer), "kb-loader-actor")

    kb
  }

  def create(mainPath: String, overridePath: String): KnowledgeBase = {
    val dslCompiler = CollectorCommandDslCompilerFactory.createFullCompiler()
    val knowledgeReader = new KnowledgeReader()

    val kb = new KnowledgeBase(mainPath, overridePath, dslCompiler, knowledgeReader)
    // The first load must happen here, before the emptiness check, because the constructor leaves
    // the command set empty.
    kb.reloadKbEntities()

    // verify that the knowledge base isn't empty
    if (kb.getCommands.getAll.isEmpty) {
      throw new IllegalArgumentException("No commands in knowledge base")
    }

    kb
  }
}

class KnowledgeBase(mainPath: String,
                    overridePath: String,
                    commandsCompiler: CollectorCommandDslCompiler,
                    knowledgeReader: KnowledgeReader) extends StrictLogging with ReadersWriterLockHelper {
  import KnowledgeBase._

  /**
   * The whole set is replaced in one assignment during a reload, so each reader sees either the
   * old snapshot or the new one.
   */
  @volatile private var commands = Set[CollectorCommand]()
  /**
   * Evaluated on first use, which is the reload log line; if the file can't be read, or a key is
   * missing, the affected fields fall back to Unknown.
   */
  lazy private val knowledgeBaseVersion = knowledgeReader
    .readFile(s"$mainPath/$VERSION_PROPERTIES_PATH")
    .map(contents => {
      val properties = new Properties()
      properties.load(new StringInputStream(contents))
      KnowledgeBaseVersion(
        version = properties.getProperty("daldatix.knowledge.version", UNKNOWN_VERSION),
        revision = properties.getProperty("daldatix.knowledge.revision", UNKNOWN_VERSION),
        buildDate = properties.getProperty("daldatix.knowledge.buildDate", UNKNOWN_VERSION)
      )
    })
    .getOrElse(KnowledgeBaseVersion(UNKNOWN_VERSION, UNKNOWN_VERSION, UNKNOWN_VERSION))

  def reloadKbEntities(): Unit = write {
    logger.info("Reloading knowledge base")

    val knowledgeBaseCommands = readCommandsFromFileSystem(mainPath)
    val knowledgeOverwriteCommands = readCommandsFromFileSystem(overridePath)

    // commands in the override directory replace main commands with the same name
    val knowledgeOverwriteCommandsNames = knowledgeOverwriteCommands.map(_.meta.name)
    // Example: main holds A and B, override holds B and C; the result is override B, override C
    // and main A.
    val dynamicCommands = knowledgeOverwriteCommands ++ knowledgeBaseCommands.filterNot(command => knowledgeOverwriteCommandsNames.contains(command.meta.name))

    val nameToCommands = dynamicCommands.groupBy(_.meta.name)
    // By this point, clashes between the two directories are gone, so a duplicate here means two
    // files in the same directory compiled to one name.
    val (duplicateCommands, uniqueCommands) = nameToCommands.partition(_._2.size > 1)
    val arbitrarySelectedCommands = duplicateCommands.map {
      case (name, commands) =>
        logger.error(s"More than one command (${commands.size}) appears with the name '$name'; one of these commands is arbitrarily chosen to be used")
        // Which command survives depends on set iteration order, which the code does not control.
        commands.head
    }

    commands = (uniqueCommands.values.flatten ++ arbitrarySelectedCommands).toSet

    logger.info(s"Knowledge base reloaded. KB size = ${commands.size}, $knowledgeBaseVersion")
    logCommands(CollectorCommandType.Interrogation)
    logCommands(CollectorCommandType.Monitoring)
    logCommands(CollectorCommandType.Backup)
  }

  def getCommands(): CollectorCommands = read { new CollectorCommands(commands) }

  /**
   * Each file is compiled independently; files that fail yield None and are dropped by the
   * flatten.
   */
  protected def readCommandsFromFileSystem(root: String): Set[CollectorCommand] = {
    FileUtils
      .walkFileTreeAndParse(root, compileFile)(isKnowledgeBaseFile)
      .flatten
  }

  private def isKnowledgeBaseFile(file: Path): Boolean = {
    FilenameUtils.getExtension(file.toString) == EXTENSION
  }

  private def compileFile(file: Path, text: String): Option[CollectorCommand] = {
    logger.info(s"Compiling file '$file'")
    // Failures are caught both when returned as Failure and when thrown, so one bad file is logged
    // and skipped instead of aborting the whole reload.
    try {
      commandsCompiler.compile(text) match {
        case Success(command) =>
          logger.info(s"Compiled '${command.meta.name}' command from '$file'")
          Some(command)
        case Failure(e) =>
          logger.error(s"Failed to compile a command from '$file'", e)
          None
      }
    } catch {
      case NonFatal(e) =>
        logger.error(s"Encountered an unexpected exception while compiling a command from '$file'", e)
        None
    }
  }

  private def logCommands(commandType: CollectorCommandType): Unit = {
    val commands = getCommands.query(new KbCollectorCommandTypeQueryCriteria(commandType))
    logger.info(s"${commandType.name} commands = ${commands.size}")
    logger.info(s"${commandType.name} commands names = ${commands.map(_.meta.name)}")
  }
}

case class KnowledgeBaseVersion(version: String, revision: String, buildDate: String) {
  /**
   * For example, "version = 1.2, rev = abc, from Unknown".
   */
  override def toString(): String = s"version = $version, rev = $revision, from $buildDate"
}
