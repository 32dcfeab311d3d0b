package com.daldatix.collector.actors

import akka.actor.{ActorRef, Props}
import akka.http.scaladsl.model.HttpResponse
import com.daldatix.collector.CollectorFailure
import com.daldatix.collector.actors.CollectorHeartbeat.{HelloAnswered, SayHello, SayHelloFailed}
import com.daldatix.collector.api.server.ServerApi
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}

/**
  * Says hello to the server every `helloInterval`, starting with the first `SayHello()` it gets. A hello fails when the
  * call throws, its future fails or the server answers with a non-2xx status. Once more than `allowedFailures` hellos
  * have failed (None: never), every further failure is told to the listener as `SayHelloFailed(cause)`.
  */
class CollectorHeartbeat(collectorId: String, serverApi: ServerApi[HttpResponse], listener: ActorRef, allowedFailures: Option[Int], helloInterval: FiniteDuration)(implicit val metricMeasurer: MetricMeasurer) extends DaldatixActor {

  private var counter = 0
  private var failures = 0

  override def receive: Receive = {
    case SayHello() =>
      context.system.scheduler.scheduleOnce(helloInterval, self, SayHello())
      counter += 1
      Try(measureFuture(CollectorHeartbeat.HELLO_MEASURE_KEY)(serverApi.sayHello(collectorId, counter))) match {
        case Success(answer) => answer.onComplete(result => self ! HelloAnswered(result))
        case Failure(e) => self ! HelloAnswered(Failure(e))
      }

    case HelloAnswered(Success(response)) if response.status.isSuccess() =>

    case HelloAnswered(Success(response)) => failed(new CollectorFailure(s"Server answered hello with ${response.status}"))

    case HelloAnswered(Failure(e)) => failed(e)
  }

  private def failed(cause: Throwable): Unit = {
    failures += 1
    logger.warn(s"Hello to server failed ($failures so far): ${cause.getMessage}")
    if (allowedFailures.exists(failures > _)) {
      listener ! SayHelloFailed(cause)
    }
  }
}

object CollectorHeartbeat {
  val NAME = "collector-heartbeat"
  private val HELLO_MEASURE_KEY = "On-SayHello-Method:restClient.sayHello"

  case class SayHello()

  case class SayHelloFailed(cause: Throwable)

  private case class HelloAnswered(result: Try[HttpResponse])

  def props(collectorId: String, serverApi: ServerApi[HttpResponse], listener: ActorRef, allowedFailures: Option[Int], helloInterval: FiniteDuration)(implicit metricMeasurer: MetricMeasurer): Props =
    Props(new CollectorHeartbeat(collectorId, serverApi, listener, allowedFailures, helloInterval))
}
