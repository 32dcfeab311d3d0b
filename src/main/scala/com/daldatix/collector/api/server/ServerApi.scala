package com.daldatix.collector.api.server

import com.daldatix.apidata.collector.InterrogationReportCard
import com.daldatix.apidata.collector.taskmanager.{Task, TaskResult}
import com.daldatix.apidata.metrics.MetricMessage

import scala.concurrent.Future

/**
  * The collector's client of the server (chassis).
  *
  * @tparam R the result of the calls whose answer the collector only checks (e.g. an HTTP response).
  */
trait ServerApi[R] {
  def sayHello(collectorId: String, counter: Int): Future[R]

  /**
    * The tasks queued for the collector; each task is handed out once.
    */
  def getPendingTasks(collectorId: String): Future[Seq[Task]]

  def sendTaskResult(collectorId: String, result: TaskResult): Future[R]

  def sendReportCard(collectorId: String, card: InterrogationReportCard): Future[R]

  def sendMetrics(collectorId: String, message: MetricMessage): Future[R]
}
