package com.daldatix.utils.common.boot

import java.io.{ Closeable, File, IOException }
import java.lang.management.ManagementFactory
import java.net.ServerSocket
import java.nio.charset.StandardCharsets
import java.nio.file.{ Files, Path, Paths }
import java.util.UUID

import akka.actor.ActorSystem
import com.codahale.metrics.jvm._
import com.daldatix.utils.common.boot.config.{ TypesafeConfiguration, TypesafeConfigurationFactory }
import com.daldatix.utils.common.instrument.measures.{ ActiveMetricMeasurer, MetricMeasurer }
import com.daldatix.utils.common.logging.LogbackLoggerConfigurator
import com.daldatix.utils.common.monitoring.jvm.CpuGaugeSet
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.scalalogging.StrictLogging
import org.apache.commons.io.FileUtils

import scala.concurrent.duration._
import scala.util.Try

/**
 * This trait represents an application in the system. It serves as a common base trait for all applications, so that
 * they all have a similar bootstrapping process
 */
trait Application extends StrictLogging {
  protected def appName: String

  private var lockSocket: ServerSocket = _

  /**
   * This is the method that should be invoked by the container to start the application. It's the main entry point.
   *
   * @param args The raw arguments passed to the application when invoked from the console
   */
  def main(args: Array[String]): Unit = {
    // Any failure during startup, including a held lock port, is logged and ends the process with
    // status 1.
    try {
      // Lets load the configuration
      val configuration = TypesafeConfigurationFactory.load()

      // The environment, or how the application things the world is around it, starts here
      val homeDirectory = this.resolveHomeDirectory()
      // Logging is configured before anything is logged, so the startup messages below go to the
      // logs directory under the home directory.
      this.initializeLogging(homeDirectory)
      // The ID is kept in "<appName>.id" in the home directory, so it stays the same across
      // restarts as long as that file is kept.
      val appId = this.resolveAppId(homeDirectory)

      // Ok so let's log that we are starting up
      logger.info(s"Starting app '{}'. ID: {}", appName, appId)
      logger.info(s"Home directory: {}", homeDirectory)

      // Before going on, lets dump the loaded configuration to the log for troubleshoot-ability
      val configurationMessage = configuration.underlying.root.render(
        ConfigRenderOptions.concise.setFormatted(true))
      logger.info(s"Loaded configuration: {}", configurationMessage: Any)

      // Ok so the final bit of our environment is the configuration specific to this application
      val appConfiguration = configuration.getConfig(appName)

      // Create the metric measurer, which will be part of our environment
      val metricMeasurer = this.createMetricMeasurer(homeDirectory, appConfiguration)

      // Now lets start the actor system
      val actorSystem = this.createActorSystem()

      // Lets apply the lock port, if there is one
      this.applyLockPort(appConfiguration)

      // The environment is ready
      val environment = Environment(appId, homeDirectory, appConfiguration)

      // Now that the environment has been fully created, we start the application
      val application = this.start(environment, actorSystem, metricMeasurer)

      // Lets make sure that when we are stopped, the application is stopped through what start returned
      Runtime.getRuntime.addShutdownHook(new Thread(new Runnable {
        override def run(): Unit = Try(application.close())
      }))

      // At this point the application has registered all its actors and started all its processing, so we can
      // consider our selves up and running
      logger.info(s"App '{}' started", appName)
    } catch {
      case th: Throwable =>
        // lockSocket is still null if startup failed before a port was bound or no lock-port is
        // configured. Try absorbs that, and otherwise frees the port before the process exits.
        Try(this.lockSocket.close())
        logger.error(s"Error starting app '$appName'", th)
        System.exit(1)
    }
  }

  /**
   * Starts this application
   *
   * @param environment The environment in which the application is operating, which includes configuration, id,
   *                    home directory, etc.
   * @param actorSystem The actor system this application can/should use
   * @return The [[Closeable]] which will adequately stop this application
   */
  protected def start(environment: Environment, actorSystem: ActorSystem, metricMeasurer: MetricMeasurer): Closeable

  /**
   * The home.dir system property overrides the default of <user.home>/<appName>. If the directory
   * cannot be created, forceMkdir throws and startup aborts.
   */
  private def resolveHomeDirectory(): File = {
    // Resolve the directory in which these process should operate
    val directoryPath = System.getProperty("home.dir",
      Paths.get(System.getProperty("user.home")).resolve(appName).toAbsolutePath.toString)

    val homeDirectory = new File(directoryPath).getAbsoluteFile

    // Make sure it exists
    FileUtils.forceMkdir(homeDirectory)
    homeDirectory
  }

  private def initializeLogging(homeDirectory: File): Unit = {
    val logsDirectory = new File(homeDirectory, "logs")
    FileUtils.forceMkdir(logsDirectory)

    LogbackLoggerConfigurator.configure(logsDirectory.getAbsolutePath)
  }

  /**
   * An existing file's contents are returned as read, with no trimming or validation. A new file
   * holds a 36-character random UUID.
   */
  private def resolveAppId(homeDirectory: File): String = {
    // Lets load the file in which the ID should be stored
    val appIdPath: Path = homeDirectory.toPath.resolve(s"$appName.id")

    // If the app id file does not exists, we need to create it first
    if (!Files.exists(appIdPath)) {
      // Create the new ID
      val newId = UUID.randomUUID().toString

      // Write the app ID
      FileUtils.writeStringToFile(appIdPath.toFile, newId, StandardCharsets.UTF_8.name())
    }

    // We can now assume the file containing the app id exists, we need to read it
    FileUtils.readFileToString(appIdPath.toFile, StandardCharsets.UTF_8.name())
  }

  /**
   * This runs after the actor system is created. A second instance with the same lock-port
   * therefore fails here, and main's handler exits it.
   */
  private def applyLockPort(config: TypesafeConfiguration): Unit = {
    // Lets see if the configuration indicates to use a lock port
    var lockPort: Option[Int] = None
    try {
      lockPort = config.getOptional[Int]("lock-port")

      // If there was a lock port configured, lets lock it
      lockPort.foreach(p => this.lockSocket = new ServerSocket(p))

      // Use shutdown hook to cleanup
      Runtime.getRuntime.addShutdownHook(new Thread(new Runnable {
        // lockSocket stays null when no lock-port is configured. The hook is registered either
        // way, and Try absorbs the resulting exception.
        override def run(): Unit = Try(lockSocket.close())
      }))
    } catch {
      case ex: IOException =>
        throw new RuntimeException(s"Failed to acquire a lock on the ${lockPort.get} socket port, it is possible an instance is already running.")
    }
  }

  private def createActorSystem(): ActorSystem = {
    val akkaConfiguration = TypesafeConfigurationFactory.loadAkkaConfiguration(appName)

    // Lets start the actor system
    val actorSystem = ActorSystem(appName, akkaConfiguration)

    // Lets make sure that when we are stopped, the actor system is also stopped
    Runtime.getRuntime.addShutdownHook(new Thread(new Runnable {
      // terminate() only starts the shutdown. The hook does not wait for the actor system to
      // finish stopping.
      override def run(): Unit = actorSystem.terminate()
    }))

    actorSystem
  }

  private def createMetricMeasurer(homeDirectory: File, config: TypesafeConfiguration): MetricMeasurer = {
    // Lets create the metric measurer
    val measurer = new ActiveMetricMeasurer()
    // Every registration uses a distinct name, because a metric registry rejects a name registered
    // twice.
    measurer.registry.register("jvm.attribute", new JvmAttributeGaugeSet)
    measurer.registry.register("jvm.buffers", new BufferPoolMetricSet(ManagementFactory.getPlatformMBeanServer))
    measurer.registry.register("jvm.classloader", new ClassLoadingGaugeSet)
    measurer.registry.register("jvm.filedescriptor", new FileDescriptorRatioGauge)
    measurer.registry.register("jvm.gc", new GarbageCollectorMetricSet)
    measurer.registry.register("jvm.memory", new MemoryUsageGaugeSet)
    measurer.registry.register("jvm.threads", new ThreadStatesGaugeSet)
    measurer.registry.register("jvm.cpu", new CpuGaugeSet(ManagementFactory.getOperatingSystemMXBean))

    // At the very least we want to report through JMX, so lets start that
    measurer.reporter.reportJmx()

    // Lets see if we also need to report through CSV
    val reportCsv = config.getOptional[Boolean]("metricRegistry.CSVReporter").getOrElse(false)
    // CSV reporting is off unless metricRegistry.CSVReporter is set to true. When on, samples are
    // written once a minute under <home>/metricRegistry.
    if (reportCsv) {
      val csvDirectory = new File(homeDirectory, "metricRegistry")
      FileUtils.forceMkdir(csvDirectory)

      // Start the CSV reporter
      measurer.reporter.reportCsv(csvDirectory, 1.minute)
    }

    // This log reporter runs every 30 seconds whatever the configuration says.
    measurer.reporter.reportSlf4j("daldatix_monitoring", 30.seconds)

    measurer
  }
}
