package com.daldatix.utils.common.akka

import akka.actor.{ActorRef, PoisonPill}
import akka.pattern.ask
import akka.util.Timeout

import scala.concurrent.Future
import scala.concurrent.duration._

/**
 * A typed front of an actor: its operations are asks of the actor behind it.
 */
trait CustomActorRef {

  protected def delegate: ActorRef

  /**
   * Asks the actor; its answer is taken to be a T. The answer is not checked against T: where T is inferred from
   * the caller's result type (`def f: Future[X] = withResponse(m)`) the compiler makes it Nothing, and a check
   * would refuse every answer.
   *
   * @param timeout how long to wait for the answer; by default as long as a command may run
   */
  protected def withResponse[T](message: Any, timeout: FiniteDuration = CustomActorRef.DefaultTimeout): Future[T] =
    ask(delegate, message)(Timeout(timeout)).asInstanceOf[Future[T]]

  /**
   * Stops the actor once it has handled the messages already sent to it.
   */
  def stop(): Unit = delegate ! PoisonPill
}

object CustomActorRef {
  val DefaultTimeout: FiniteDuration = 10.minutes
}
