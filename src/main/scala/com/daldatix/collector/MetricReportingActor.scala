/*
 * Replays the demo metric queues to the server as if they were collected from live devices. A
 * self-sent SayHello starts a once-per-second loop that says hello and polls for pending tasks. An
 * AddDeviceTask reports the device with its demo tags and schedules a repeating SimulateNextMetric
 * for each recorded command. That handler rotates the queues and forwards freshly stamped metrics
 * to a child Reporter.
 */
package com.daldatix.collector

import java.util.concurrent.atomic.AtomicInteger

import akka.actor.Props
import akka.http.scaladsl.model.HttpResponse
import com.daldatix.apidata.collector.InterrogationReportCard
import com.daldatix.apidata.collector.taskmanager.{AddDeviceTask, InterrogationTaskFailure, InterrogationTaskSuccess, TestInterrogationTask}
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.apidata.metrics.{ComplexMetric, DoubleMetric, TagsMap}
import com.daldatix.collector.DemoCollector.DeviceData
import com.daldatix.collector.actors.Reporter
import com.daldatix.collector.actors.Reporter.ReportMetric
import com.daldatix.collector.api.server.ServerApi
import com.daldatix.commands.CollectorMonitoringCommand
import com.daldatix.commands.knowledge.{KbCommandNameQueryCriteria, KnowledgeBaseConfiguration, KnowledgeBaseFactory}
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.boot.Environment
import com.daldatix.utils.common.instrument.measures.{EmptyMeasurer, MetricMeasurer}

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

object MetricReportingActor {

  val name = "demo-collector-metrics-reporter"

  /**
   * Builds the actor with the default EmptyMeasurer, since no MetricMeasurer is passed here.
   */
  def props(serverApi: ServerApi[HttpResponse], env: Environment, metricMap: Map[String, DeviceData]): Props = Props(new MetricReportingActor(serverApi, env, metricMap))

}

/**
  * An actor that is in charge of reporting metrics to the daldatix server.
  */
case class MetricReportingActor(serverApi: ServerApi[HttpResponse], env: Environment, metricMap: Map[String, DeviceData])(implicit val metricMeasurer: MetricMeasurer = EmptyMeasurer) extends DaldatixActor {

  // Start the reporter
  val reporter = context.actorOf(Reporter.props(env.appId, serverApi, env.config)(EmptyMeasurer))

  // Watching means this actor is notified when the reporter stops.
  context.watch(reporter)

  val knowledgeBasePath = KnowledgeBaseConfiguration(env).mainPath
  val knowledgeBase = new KnowledgeBaseFactory().create(knowledgeBasePath, KnowledgeBaseConfiguration(env).overridePath)
  val helloCounter = new AtomicInteger()
  // Loaded in the constructor, before the first poll, because AddDeviceTask handling looks up each
  // command's interval in it.
  knowledgeBase.reloadKbEntities()

  // The first hello starts the loop, and each SayHello handled schedules the next, so a second
  // SayHello sent from elsewhere would run a second loop.
  self ! SayHello(env.appId, 0)

  /**
   * Stagger state for start delays; delay only grows, so devices added later start their commands
   * later.
   */
  var reqPerFiveSec = 0
  var delay = 0

  override def receive: Receive = {
    // Hellos for another collector id match no case here; helloCounter and h.counter both advance
    // once per cycle, and the server receives helloCounter.
    case h: SayHello if env.appId == h.collectorId => {
      serverApi.sayHello(env.appId, helloCounter.incrementAndGet())
      context.system.scheduler.scheduleOnce(1 seconds, self, SayHello(env.appId, h.counter + 1))
      // Tasks are therefore polled once per hello, about every second.
      self ! RequestJobs
      logger.debug("hello {}", h.counter)
    }
    case RequestJobs => {
      // Get any pending jobs:
      serverApi.getPendingTasks(env.appId) map {
        tasks => {
          if (!tasks.isEmpty)
            logger.info("Server pending tasks response: {}", tasks.groupBy(_.getClass.getSimpleName).mapValues(_.size))
          tasks foreach {
            case add: AddDeviceTask => {
              val device = add.deviceInfo

              // The server's device info is kept, but its tags are replaced by the demo tags for
              // that ip.
              reportDevice(serverApi, device.copy(tags = metricMap(device.ipAddress).tags))

              // All devices support all commands... scheduling all commands!
              metricMap(device.ipAddress).metrics.keys.foreach(commandName => {
                // Only the first knowledge-base match is used, and it must be a
                // CollectorMonitoringCommand; otherwise the command is logged and skipped.
                knowledgeBase.getCommands.query(KbCommandNameQueryCriteria(commandName)).headOption match {
                  case Some(monitoringCmd: CollectorMonitoringCommand) =>
                    val interval = monitoringCmd.meta.interval.get

                    // This staggers start times. The counter keeps running across all devices:
                    // commands 1 to 19 start at 0 s, 20 to 39 at 5 s, 40 to 59 at 10 s, and so on.
                    // Two task polls can complete at once on pool threads, hence the lock.
                    val startDelay = synchronized {
                      reqPerFiveSec = reqPerFiveSec + 1
                      if (reqPerFiveSec == 20) {
                        reqPerFiveSec = 0
                        delay = delay + 5
                      }
                      delay
                    }

                    // Fires first after startDelay, then every interval, carrying the interval in
                    // seconds as step plus the device's shared queue set. For example, the 25th
                    // command scheduled with a 60 s interval starts at 5 s and repeats every 60 s.
                    // A repeated AddDeviceTask for the same ip adds another timer over the same
                    // queues.
                    context.system.scheduler.schedule(Duration(startDelay, SECONDS), interval, self, SimulateNextMetric(device, interval.toSeconds.toInt, metricMap(device.ipAddress).metrics(commandName)))(ExecutionContext.global)
                  case _ => logger.error("Monitoring command {} not found.", commandName)
                }
              })
            }
            case test: TestInterrogationTask => {
              val ipAddress = test.ipAddress
              // Success needs only the ip to be a key of the demo data, and no device is
              // contacted.
              serverApi.sendTaskResult(env.appId,
                if (metricMap.contains(ipAddress))
                  InterrogationTaskSuccess(test.requestId)
                else
                  InterrogationTaskFailure(test.requestId, s"Failed to communicate to device $ipAddress", Seq.empty))
            }
            // Other task kinds are ignored.
            case _ =>
          }
        }
      } onFailure {
        case t: Throwable => logger.error("Failed to get pending jobs to start work", t)
      }
    }
    case SimulateNextMetric(device, step, metrics) => {
      // Overwrites any existing im.step, which parseDeviceMetrics removed from the recorded tags.
      def addStepTag(tags: TagsMap, step: Int) = {
        tags + ("im.step" -> step.toString)
      }

      // Round robin: the head value is reported and moved to the back, so recorded values loop
      // forever in their recorded order.
      val metricsToReport = metrics.map(metricQueue => {
        val nextMetric = metricQueue.dequeue()
        metricQueue.enqueue(nextMetric)
        // Only the two kinds parseDeviceMetrics builds are matched, and the recorded timestamp 0
        // is swapped for the current time.
        nextMetric match {
          case dm: DoubleMetric => DoubleMetric(addStepTag(dm.tags, step), dm.value, System.currentTimeMillis())
          case cm: ComplexMetric => ComplexMetric(addStepTag(cm.tags, step), cm.value, System.currentTimeMillis())
        }
      })
      // All of the command's metrics for this tick go to the reporter in one message.
      reporter ! ReportMetric(device, metricsToReport, Some(step seconds))
    }
  }

  // Report this device to the daldatix server
  private def reportDevice(serverApi: ServerApi[HttpResponse], deviceInfo: DeviceInfo) = {
    serverApi.sendReportCard(env.appId, InterrogationReportCard(deviceInfo, true, true, Set(), None))
  }
}
