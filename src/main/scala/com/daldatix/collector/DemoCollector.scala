/*
 * Loads recorded device data from a demo folder beside the knowledge base and hands it to an actor
 * that replays it. start first applies the log level and then resolves the demo data folder. It
 * reads each device subfolder's device_data.json for the device's ip and tags, and
 * parseDeviceMetrics turns each *.output file into per-command queues of metrics. The resulting
 * map, keyed by ip, goes to MetricReportingActor, which rotates those queues from then on.
 */
package com.daldatix.collector

import java.io.{Closeable, File}

import akka.actor.ActorSystem
import ch.qos.logback.classic.{Level, Logger}
import com.daldatix.apidata.metrics.{ComplexMetric, DoubleMetric, Metric}
import com.daldatix.collector.api.server.ServerRestApi
import com.daldatix.commands.knowledge.KnowledgeBaseConfiguration
import com.daldatix.utils.common.UsingAutoCloseable.using
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.boot.{Application, Environment}
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import org.slf4j.LoggerFactory
import spray.json._

import scala.collection.mutable
import scala.io.Source

/**
  * A demo collector app that replays recorded device metrics from the demo data folder.
  */
object DemoCollector extends Application with DefaultJsonProtocol {

  /**
   * checkLogLevel changes loggers only when the chosen level differs from this exact string.
   */
  val DEFAULT_LOG_LEVEL = "INFO"
  val LOG_LEVEL_CONF = "daldatix.log.level"

  // Device details and the metric queues per command, loaded from the demo data
  case class DeviceData(ip: String, tags: Map[String, String], metrics: Map[String, Set[mutable.Queue[Metric]]])

  /**
    * Starts the demo collector: loads the demo device data and starts the metric reporter.
    *
    * @param environment Provides environment details.
    */
  override def start(environment: Environment, actorSystem: ActorSystem, metricMeasurer: MetricMeasurer): Closeable = {

    checkLogLevel(environment.config)

    logger.info("Starting demo collector with id: {}", environment.appId)

    // The REST client is built here but first used by MetricReportingActor, which receives it
    // through its props.
    val serverApi = ServerRestApi(environment.config)(actorSystem)

    val knowledgeBasePath = KnowledgeBaseConfiguration(environment).mainPath
    // Example: a relative path kb resolves to <home>/kb/../demo/data, and an absolute /srv/kb
    // resolves to /srv/kb/../demo/data, so the demo folder is always a sibling of the knowledge
    // base folder.
    val demoDataFolder = if (new File(knowledgeBasePath).isAbsolute) {
      new File(s"${knowledgeBasePath}/../demo/data/")
    } else {
      new File(environment.homeDirectory, s"${knowledgeBasePath}/../demo/data/")
    }

    //Scan the demo/data directory and build the device info and static metric data
    val metricMap: Map[String, DeviceData] = Map(demoDataFolder.list().map(deviceFolder => {
      // Read "tags" and "ip" from the device_data.json
      val devicePath = new File(demoDataFolder, deviceFolder)
      val deviceDataFile = new File(devicePath, "device_data.json")
      // Every entry of the demo folder is taken as a device folder, and one without
      // device_data.json stops start with an exception before any device is handed on.
      if (!deviceDataFile.exists()) {
        throw new RuntimeException(s"Couldn't find device_data.json in ${devicePath}")
      }
      // The file must be a JSON object whose tags field is an object of string values and whose ip
      // is a string; any other shape throws during start.
      val deviceData = using(Source.fromFile(deviceDataFile.getAbsolutePath))(_.mkString).parseJson.asJsObject
      val tags = deviceData.fields("tags").asJsObject.fields.map(e => e._1 -> e._2.asInstanceOf[JsString].value)
      val ip = deviceData.fields("ip").asInstanceOf[JsString].value

      val deviceMetrics = parseDeviceMetrics(devicePath)

      // Keyed by ip because server tasks name devices by ipAddress; when two folders share an ip,
      // the map keeps only one of them.
      ip -> DeviceData(ip, tags, deviceMetrics)
    }): _*)

    logger.info("Demo collector started. Saying hello and reporting devices...")

    logger.info("Devices reported, initializing metric reporter...")

    // The actor gets the whole map and drives the rest (hello loop, task polling and metric
    // replay), and start returns without waiting for it.
    actorSystem.actorOf(MetricReportingActor.props(serverApi, environment, metricMap), MetricReportingActor.name)

    logger.info("Metric reporter initialized.")

    Disposable
  }

  private def checkLogLevel(config: TypesafeConfiguration): Unit = {
    // Precedence: the JVM system property, then the config key of the same name, then INFO.
    var customLogLevel = System.getProperty(LOG_LEVEL_CONF)
    if (customLogLevel == null) {
      customLogLevel = config.getOptional[String](LOG_LEVEL_CONF).getOrElse(DEFAULT_LOG_LEVEL)
    }

    if (customLogLevel != DEFAULT_LOG_LEVEL) {
      logger.info("Setting default daldatix log level to {}", customLogLevel)
      // Only the logger named daldatix is set; loggers below it in the hierarchy inherit the level
      // unless they have their own.
      Seq("daldatix").foreach(pkg => {
        val logger = LoggerFactory.getLogger(pkg).asInstanceOf[Logger]
        logger.setLevel(Level.valueOf(customLogLevel))
      })
    }
  }

  // Reads every *.output file of a device folder into metric queues keyed by command name
  private def parseDeviceMetrics(metricsPath: File): Map[String, Set[mutable.Queue[Metric]]] = {
    // Files not ending in .output are skipped, and each output file yields one entry keyed by its
    // command field, so two files naming the same command keep only one.
    Map(metricsPath.list().filter(_.endsWith(".output")).map(file => {
      val commandJsVal = using(Source.fromFile(s"${metricsPath.getAbsolutePath}/$file"))(_.mkString).parseJson.asJsObject

      // Read outside the try, so a missing or non-string command field fails without the file name
      // in the message.
      val commandName = commandJsVal.fields("command").asInstanceOf[JsString].value
      try {
        val metricValueSets = commandJsVal.fields("metrics").asInstanceOf[JsArray].elements.map(metricJsVal => {
          // im.step is dropped because SimulateNextMetric adds it back with the current reporting
          // interval.
          val tags = metricJsVal.asJsObject.fields("tags").asJsObject.fields.map(e => e._1 -> e._2.asInstanceOf[JsString].value)
            .filterKeys(_ != "im.step")
          // A metric with a single value field is treated as a one-element values array; for
          // example {"value":"3.5"} gives a queue holding one DoubleMetric of 3.5.
          val values = metricJsVal.asJsObject.fields.getOrElse("values", JsArray(metricJsVal.asJsObject.fields("value"))).asInstanceOf[JsArray]

          // The first value decides the kind for the whole queue: strings become DoubleMetrics,
          // anything else stays raw JSON in ComplexMetrics. An empty array, a non-numeric string
          // or a mixed array throws and is rewrapped below with the file name.
          values.elements.head match {
            case _: JsString => {
              val queue = new mutable.Queue[Metric]()
              // The timestamp 0 is a placeholder that SimulateNextMetric replaces with the current
              // time.
              queue ++= values.elements.map(valueJs => DoubleMetric(tags, valueJs.asInstanceOf[JsString].value.toDouble, 0))
              queue
            }
            case _ => {
              val queue = new mutable.Queue[Metric]()
              queue ++= values.elements.map(valueJs => ComplexMetric(tags, valueJs, 0))
              queue
            }
          }
        }).toSet

        (commandName -> metricValueSets)
      } catch {
        case e: Exception => throw new RuntimeException(s"Failed to read metrics from ${file}", e)
      }
    }): _*)
  }

  /**
    * A name for this app.
    */
  override def appName: String = "daldatix-demo-collector"
}
