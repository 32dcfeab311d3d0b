package com.daldatix.collector.actors

import akka.actor.{ActorRef, Props, Status}
import akka.http.scaladsl.model.HttpResponse
import akka.pattern.ask
import akka.util.Timeout
import com.daldatix.apidata.collector.taskmanager.{Task, TaskResult, TestInterrogationTask}
import com.daldatix.collector.actors.TaskManager.{RequestTasks, TASKS_REPORTING_MEASURE_KEY, TASKS_REQUEST_MEASURE_KEY}
import com.daldatix.collector.api.server.ServerApi
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.concurrent.Future
import scala.concurrent.duration.{FiniteDuration, _}
import scala.util.control.NonFatal

/**
  * The collector's task manager, handles requesting data from the server's task queue, and reports the result of the tasks.
  * Device tasks are sent to the device registry, so it can build the queue, while test interrogation tasks
  * are passed to the test interrogator and their results are reported back to the server.
  *
  *
  * @param collectorId              the collector id.
  * @param serverApi                Server (chassis) rest client.
  * @param deviceRegistry           the device registry (aka queue builder).
  * @param allowedHeartbeatFailures the number of allowed failed (i.e. exception thrown or unhandled failure message) hello messages to chassis before
  *                                 suiciding.
  * @param metricMeasurer           the metric measurer, so we can measure some metrics :)
  */
class TaskManager(collectorId: String, serverApi: ServerApi[HttpResponse], deviceRegistry: ActorRef, testInterrogator:ActorRef, allowedHeartbeatFailures: Option[Int], helloInterval: FiniteDuration, getTasksInterval: FiniteDuration)(implicit val metricMeasurer: MetricMeasurer) extends DaldatixActor {

  // create the hello messanger
  val heartbeat = context.actorOf(CollectorHeartbeat.props(collectorId, serverApi, self, allowedHeartbeatFailures, helloInterval), CollectorHeartbeat.NAME)

  /**
    * on pre start we send first hello message and trigger the first task request.
    */
  override def preStart(): Unit = {
    super.preStart()

    logger info("Collector Task Manager started.")

    // start sending hellos.
    context.system.scheduler.scheduleOnce(0 second, heartbeat, CollectorHeartbeat.SayHello())

    // request the first tasks.
    context.system.scheduler.scheduleOnce(getTasksInterval, self, TaskManager.RequestTasks)
  }

  /**
    * on restart only the new heartbeat starts: the RequestTasks scheduled before the failure still reaches this actor.
    */
  override def postRestart(reason: Throwable): Unit = {
    context.system.scheduler.scheduleOnce(0 second, heartbeat, CollectorHeartbeat.SayHello())
  }

  /**
    * The actor's receive partial function, handles task request (and respective repsonse) and heartbeat result messages for its initialization.
    */
  override def receive: Receive = {
    // handle request tasks message => send tasks request to server.
    case RequestTasks =>
      // first schedule  the next request.
      context.system.scheduler.scheduleOnce(getTasksInterval, self, RequestTasks)

      // The next request is scheduled before this call, so a failed or slow call never stops
      // polling. Calls can overlap when one takes longer than getTasksInterval.
      measureFuture(TASKS_REQUEST_MEASURE_KEY)(serverApi.getPendingTasks(collectorId)) map { tasks =>
        // An empty batch logs nothing and dispatches nothing.
        if (tasks.nonEmpty) {
          logger.info("Received {} new tasks", tasks.size)
          executesInorder(tasks)
        }
      } recover {
        // Task request failures are only logged and never reach onFailure, unlike heartbeat
        // failures.
        case NonFatal(e) => logger.error("Failed getting tasks", e)
      }

    case CollectorHeartbeat.SayHelloFailed(cause) => onFailure(cause)
    // Any Status.Failure is handled like a failed hello and ends in a throw.
    case Status.Failure(cause) => onFailure(cause)
  }

  /**
    * Handle failure from the heartbeat actor => throw the exception again to cause `this` actor to restart as well.
    *                   This is done so the actor can restart all the other actors and have them start from scratch again.
    */
  def onFailure(error: Throwable): Unit = {
    logger.error(error.getMessage, error)
    // Rethrowing inside receive hands the failure to this actor's supervisor, which decides what
    // happens next.
    throw error
  }

  /**
    * A small utility method that handles a future completion with a mapper function who's Unit,
    * and adds to it a failure handler which passes the error to `onFailure`.
    */
  private def unsafe[T, U](future: Future[T])(mapper: (T) => U): Unit = {
    future.map(mapper) onFailure {
      case e: Throwable => onFailure(e)
    }
  }

  /**
    * Executes the input tasks in-order, meaning as long as they are device specific tasks, send them in-order to the target device actor.
    */
  private def executesInorder(tasks: Seq[Task]): Unit = {
    // Device tasks reach the registry in list order. Interrogation tasks run concurrently and are
    // not ordered against them.
    tasks.foreach {
      case interrogationTest: TestInterrogationTask =>
        // pipe results from the interrogator directly to the server api
        testInterrogator.ask(interrogationTest)(Timeout(2 minutes)).mapTo[TaskResult].flatMap{ result =>
          // A result is reported only when the interrogator replies with a TaskResult within two
          // minutes. On a timeout or any other reply, nothing is sent and the failure is logged.
          measureFuture(TASKS_REPORTING_MEASURE_KEY)(serverApi.sendTaskResult(collectorId, result))
        } recover {
          case NonFatal(e) => logger.error(s"Failed reporting the result of test interrogation ${interrogationTest.requestId}", e)
        }

      case otherTask => deviceRegistry ! otherTask
    }
  }
}

/**
  * Statics..
  */
object TaskManager {
  private val TASKS_REQUEST_MEASURE_KEY = "On-RequestTasks-Method:restClient.getPendingTasks"
  private val TASKS_REPORTING_MEASURE_KEY = "On-ReportTask-Method:restClient.sendTaskResult"

  /**
   * allowedHeartbeatFailures and helloInterval are used only by the heartbeat child, which
   * receives them unchanged.
   */
  def props(collectorId: String, serverApi: ServerApi[HttpResponse], deviceRegistry: ActorRef, testInterrogator:ActorRef, allowedHeartbeatFailures: Option[Int], helloInterval: FiniteDuration, getTasksInterval: FiniteDuration)(implicit metricMeasurer: MetricMeasurer): Props =
    Props(new TaskManager(collectorId, serverApi, deviceRegistry, testInterrogator, allowedHeartbeatFailures, helloInterval, getTasksInterval))

  /**
    * The message used to trigger task request from server. triggered by the actor itself.
    */
  private case object RequestTasks
}
