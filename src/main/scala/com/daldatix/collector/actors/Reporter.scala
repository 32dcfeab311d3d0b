package com.daldatix.collector.actors

import akka.actor.{Props, Timers}
import akka.http.scaladsl.model.HttpResponse
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.apidata.metrics.{Metric, MetricMessage}
import com.daldatix.collector.actors.Reporter.ReportMetric
import com.daldatix.collector.api.server.ServerApi
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success}

/**
 * A single shared instance that carries no data, so every report request is identical.
 */
case object ReportMetrics

/**
 * Collects the metrics of the devices, each tagged with its device id (and its step, if it has none), and sends
 * them to the server in one `MetricMessage` on every `ReportMetrics` tick (every `reporter.interval`).
 */
class Reporter(collectorId: String, serverApi: ServerApi[HttpResponse], interval: FiniteDuration)(implicit val metricMeasurer: MetricMeasurer) extends DaldatixActor with Timers {

  private var pending = Vector.empty[Metric]

  timers.startTimerWithFixedDelay(ReportMetrics, ReportMetrics, interval)

  override def receive: Receive = {
    case ReportMetric(device, metrics, step) =>
      val stepTag = step.map(s => Metric.TsStepTag -> s.toSeconds.toString).toMap
      pending ++= metrics.map(_.withOptionalTags(stepTag).withDeviceId(device.deviceId))

    case ReportMetrics if pending.nonEmpty =>
      val message = MetricMessage(pending)
      pending = Vector.empty
      measureFuture(Reporter.REPORT_MEASURE_KEY)(serverApi.sendMetrics(collectorId, message)) onComplete {
        case Success(response) if response.status.isSuccess() =>
        case Success(response) => logger.error(s"Server refused ${message.metrics.size} metrics: ${response.status}")
        case Failure(e) => logger.error(s"Failed to send ${message.metrics.size} metrics", e)
      }

    case ReportMetrics =>
  }
}

object Reporter {
  val INTERVAL_KEY = "reporter.interval"
  private val REPORT_MEASURE_KEY = "On-ReportMetrics-Method:restClient.sendMetrics"

  /**
   * Metrics of a device to report; `step` is the interval of the command that produced them.
   */
  case class ReportMetric(device: DeviceInfo, metrics: Iterable[Metric], step: Option[FiniteDuration])

  def props(collectorId: String, serverApi: ServerApi[HttpResponse], config: TypesafeConfiguration)(metricMeasurer: MetricMeasurer): Props =
    Props(new Reporter(collectorId, serverApi, config.getDuration(INTERVAL_KEY))(metricMeasurer))
}
