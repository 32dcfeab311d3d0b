/*
 * Tests the task manager actor against a local ServerStandIn HTTP server. The first test checks
 * that polled tasks are routed by type, with device additions going to the registry probe and test
 * interrogations to the interrogator probe. It also checks that an interrogation reply is posted
 * back as a task result, and that stopping the server makes the manager fail. The second test
 * counts task polls after repeated restarts. JUnit builds a new instance for each test, so each
 * test gets its own actor system, and the server is started and stopped within each test.
 */
package com.daldatix.collector.actors

import java.util.concurrent.atomic.AtomicInteger

import akka.actor.{Actor, ActorRef, ActorSystem, OneForOneStrategy, Props, Status, SupervisorStrategy}
import akka.testkit.{TestKit, TestProbe}
import com.daldatix.apidata.collector.taskmanager.{AddDeviceTask, InterrogationTaskSuccess, Task, TestInterrogationTask}
import com.daldatix.collector.api.server.ServerRestApi
import com.daldatix.utils.common.instrument.measures.EmptyMeasurer
import org.junit.Assert._
import org.junit.{After, Test}
import spray.json._
import standin.ServerStandIn

import scala.concurrent.Future
import scala.concurrent.duration._

class TaskManagerTest {

  /**
   * Implicit so that TestProbe() can find the system. tearDown shuts it down after every test so
   * that actors from one test cannot reach the next.
   */
  private implicit val system: ActorSystem = ActorSystem("task-manager-test")
  private val server = new ServerStandIn

  @After
  def tearDown(): Unit = TestKit.shutdownActorSystem(system)

  /** Creates the child and tells the probe each failure of it (then stops it). */
  private class Supervisor(child: Props, failures: ActorRef) extends Actor {
    /**
     * The decider matches any Throwable, forwards it to the probe and stops the child. A failed
     * manager is therefore reported once, is not restarted, and does not poll again.
     */
    override val supervisorStrategy: SupervisorStrategy = OneForOneStrategy() {
      case e => failures ! e; SupervisorStrategy.Stop
    }
    // Created in the constructor, so the manager starts as soon as the Supervisor does.
    context.actorOf(child)

    override def receive: Receive = Actor.emptyBehavior
  }

  @Test
  def tasksGoToRegistryAndInterrogatorAndHelloFailuresFailTheManager(): Unit = {
    // Passing 0 lets the server take any free port; the port it returns is the one used in the API
    // URL below.
    val port = server.start(0)
    server.addTasks(
      """[{"type":"add-device","deviceInfo":{"deviceId":"d1","name":"r1","ipAddress":"127.0.0.11"}},
        | {"type":"test-interrogation","requestId":"r-1","ipAddress":"127.0.0.11"}]""".stripMargin.parseJson)
    val serverApi = new ServerRestApi(s"http://127.0.0.1:$port")
    val registry, interrogator, failures = TestProbe()

    // Running the manager under Supervisor, not directly under the guardian, is what lets its
    // failure reach the failures probe.
    system.actorOf(Props(new Supervisor(TaskManager.props("c1", serverApi, registry.ref, interrogator.ref, Some(1),
      300.millis, 300.millis)(EmptyMeasurer), failures.ref)))

    assertEquals("r1", registry.expectMsgType[AddDeviceTask](10.seconds).deviceInfo.name)
    assertEquals(TestInterrogationTask("r-1", "127.0.0.11"), interrogator.expectMsgType[TestInterrogationTask](10.seconds))
    interrogator.reply(InterrogationTaskSuccess("r-1"))
    // Results are posted after the reply arrives and asynchronously, so the check is retried for
    // up to 10 seconds. It passes once the server's TaskResults requests hold exactly one
    // requestId, r-1.
    interrogator.awaitAssert(assertEquals(Seq("r-1"), server.received(ServerStandIn.TaskResults)
      .map(_.body.asJsObject.fields("requestId")).collect { case JsString(id) => id }), 10.seconds)
    assertTrue(server.received(ServerStandIn.Hello).nonEmpty)

    server.stop()
    // With the server gone, the manager's calls fail and the manager itself fails; the Supervisor
    // hands that Throwable to this probe.
    failures.expectMsgType[Throwable](10.seconds)
    // Once stopped, the manager sends no further tasks to the registry.
    registry.expectNoMessage(300.millis)
  }

  @Test
  def aRestartKeepsOneTaskPoll(): Unit = {
    val port = server.start(0)
    val polls = new AtomicInteger
    // The anonymous subclass counts each getPendingTasks call before delegating, which gives the
    // test a poll count.
    val serverApi = new ServerRestApi(s"http://127.0.0.1:$port") {
      override def getPendingTasks(collectorId: String): Future[Seq[Task]] = { polls.incrementAndGet(); super.getPendingTasks(collectorId) }
    }
    // the guardian restarts the manager on each failure
    val manager = system.actorOf(TaskManager.props("c1", serverApi, TestProbe().ref, TestProbe().ref, None, 1.second, 200.millis)(EmptyMeasurer))
    (1 to 4).foreach(_ => manager ! Status.Failure(new Exception("restart")))
    // The first sleep lets the four failures and restarts settle. The counter is then reset, so
    // only polls made during the next two seconds are counted.
    Thread.sleep(500)
    polls.set(0)
    Thread.sleep(2000)
    // The bound is 15 polls in that window; the failure message shows the actual count.
    assertTrue(polls.get.toString, polls.get <= 15)
    server.stop()
  }
}
