/*
 * Sends the collector's calls to the server as HTTP requests under
 * <base>/api/collectors/<collectorId>/<resource>. The sending calls POST a JSON body built by
 * ServerApiJsonProtocol and hand back the response whatever its status, leaving the check to the
 * caller. getPendingTasks alone sends a GET, checks the status and decodes the body into tasks.
 * Every request goes through request, which reads the response entity fully before the future
 * completes.
 */
package com.daldatix.collector.api.server

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport._
import akka.http.scaladsl.marshalling.Marshal
import akka.http.scaladsl.model._
import akka.http.scaladsl.unmarshalling.Unmarshal
import com.daldatix.apidata.collector.InterrogationReportCard
import com.daldatix.apidata.collector.taskmanager.{Task, TaskResult}
import com.daldatix.apidata.json.ServerApiJsonProtocol._
import com.daldatix.apidata.metrics.MetricMessage
import com.daldatix.collector.CollectorFailure
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import spray.json._

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

/**
  * The server's REST API over akka-http, at the base URL of the config key `server.url`. Every response entity is
  * read in full (the answers of the calls other than `getPendingTasks` come back with a strict entity), so the
  * connection pool never stalls on an unread answer.
  */
class ServerRestApi(baseUrl: String)(implicit system: ActorSystem) extends ServerApi[HttpResponse] {

  /**
   * Runs the future callbacks of marshalling, entity reading and decoding.
   */
  private implicit val ec: ExecutionContext = system.dispatcher

  override def sayHello(collectorId: String, counter: Int): Future[HttpResponse] =
    post(collectorId, "hello", JsObject("counter" -> JsNumber(counter)))

  override def getPendingTasks(collectorId: String): Future[Seq[Task]] =
    request(HttpRequest(uri = uri(collectorId, "tasks"))).flatMap { response =>
      // The body must be a JSON array. One task that fails to decode fails the whole call, so no
      // task of that answer is returned.
      if (response.status.isSuccess()) Unmarshal(response.entity).to[JsValue].map(_.convertTo[Seq[JsValue]].map(_.convertTo[Task]))
      else Future.failed(new CollectorFailure(s"Server answered the task request with ${response.status}"))
    }

  override def sendTaskResult(collectorId: String, result: TaskResult): Future[HttpResponse] =
    post(collectorId, "task-results", result.toJson)

  override def sendReportCard(collectorId: String, card: InterrogationReportCard): Future[HttpResponse] =
    post(collectorId, "report-cards", card.toJson)

  override def sendMetrics(collectorId: String, message: MetricMessage): Future[HttpResponse] =
    post(collectorId, "metrics", message.toJson)

  private def uri(collectorId: String, resource: String): Uri =
    Uri(s"$baseUrl/api/collectors/$collectorId/$resource")

  private def post(collectorId: String, resource: String, body: JsValue): Future[HttpResponse] =
    Marshal(body).to[RequestEntity].flatMap(entity =>
      request(HttpRequest(HttpMethods.POST, uri(collectorId, resource), entity = entity)))

  private def request(request: HttpRequest): Future[HttpResponse] =
    // toStrict fails the future when the entity isn't read within ENTITY_TIMEOUT. The strict
    // entity can then be read by callers without holding the connection.
    Http().singleRequest(request).flatMap(response =>
      response.entity.toStrict(ServerRestApi.ENTITY_TIMEOUT).map(response.withEntity))
}

object ServerRestApi {
  val URL_KEY = "server.url"
  private val ENTITY_TIMEOUT = 30.seconds

  def apply(config: TypesafeConfiguration)(implicit system: ActorSystem): ServerApi[HttpResponse] =
    // A trailing slash is removed so that uri does not put a double slash before api.
    new ServerRestApi(config.getString(URL_KEY).stripSuffix("/"))
}
