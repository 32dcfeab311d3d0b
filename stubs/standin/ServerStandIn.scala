// STAND-IN for the server that commands collectors: see the class comment below.
package standin

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport._
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import spray.json._

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.io.Source

/**
  * Stand-in for the Daldatix server (the "chassis") that commands collectors: an akka-http server on loopback speaking
  * the server API of the collector's `ServerRestApi`. It hands out the tasks it is given (a JSON file at start and/or
  * `POST /stand-in/tasks`, a JSON array or one task), each task once, to the first collector that asks; it prints every
  * hello, task result, report card and metric message it receives and keeps them (`GET /stand-in/received`).
  */
class ServerStandIn(implicit system: ActorSystem) {

  import ServerStandIn._

  private val tasks = new ConcurrentLinkedQueue[JsValue]()
  private val receivedQueue = new ConcurrentLinkedQueue[Received]()
  @volatile private var binding: Option[Http.ServerBinding] = None

  /** Queues tasks: a JSON array of tasks or a single task object. */
  def addTasks(json: JsValue): Unit = json match {
    case JsArray(elements) => elements.foreach(tasks.add)
    case task => tasks.add(task)
  }

  /** All that was received so far, in arrival order. */
  def received: Seq[Received] = receivedQueue.asScala.toList

  def received(kind: String): Seq[Received] = received.filter(_.kind == kind)

  /** Binds to 127.0.0.1 on the given port (0 picks a free one) and returns the bound port. */
  def start(port: Int): Int = {
    val bound = Await.result(Http().newServerAt("127.0.0.1", port).bind(route), 10.seconds)
    binding = Some(bound)
    bound.localAddress.getPort
  }

  def stop(): Unit = binding.foreach(b => Await.result(b.terminate(1.second), 10.seconds))

  private def keep(kind: String, collectorId: String, body: JsValue): Unit = {
    receivedQueue.add(Received(kind, collectorId, body))
    println(s"$kind $collectorId ${body.compactPrint}")
  }

  private def receiving(kind: String, collectorId: String): Route =
    (post & entity(as[JsValue])) { body =>
      keep(kind, collectorId, body)
      complete(StatusCodes.OK)
    }

  val route: Route =
    pathPrefix("api" / "collectors" / Segment) { collectorId =>
      path("hello")(receiving(Hello, collectorId)) ~
        path("task-results")(receiving(TaskResults, collectorId)) ~
        path("report-cards")(receiving(ReportCards, collectorId)) ~
        path("metrics")(receiving(Metrics, collectorId)) ~
        (path("tasks") & get) {
          val handedOut = Iterator.continually(tasks.poll()).takeWhile(_ != null).toVector
          if (handedOut.nonEmpty) println(s"tasks $collectorId ${JsArray(handedOut).compactPrint}")
          complete(JsArray(handedOut))
        }
    } ~
      path("stand-in" / "tasks") {
        (post & entity(as[JsValue])) { json =>
          addTasks(json)
          complete(StatusCodes.OK)
        }
      } ~
      (path("stand-in" / "received") & get) {
        complete(JsArray(received.map(r => JsObject(
          "kind" -> JsString(r.kind), "collectorId" -> JsString(r.collectorId), "body" -> r.body)).toVector))
      }
}

object ServerStandIn {
  val Hello = "hello"
  val TaskResults = "task-result"
  val ReportCards = "report-card"
  val Metrics = "metrics"

  case class Received(kind: String, collectorId: String, body: JsValue)

  /** Usage: `ServerStandIn [--port <port>] [--tasks <tasks.json>]`; the port defaults to 8090. */
  def main(args: Array[String]): Unit = {
    val options = args.grouped(2).collect { case Array(k, v) => k -> v }.toMap
    implicit val system: ActorSystem = ActorSystem("server-stand-in")
    val server = new ServerStandIn
    options.get("--tasks").foreach { file =>
      val source = Source.fromFile(new File(file))
      try server.addTasks(source.mkString.parseJson) finally source.close()
    }
    val port = server.start(options.get("--port").map(_.toInt).getOrElse(8090))
    println(s"Server stand-in listening on http://127.0.0.1:$port")
  }
}
