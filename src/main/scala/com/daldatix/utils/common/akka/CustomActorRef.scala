package com.daldatix.utils.common.akka

import akka.actor.{ActorRef, PoisonPill}
import akka.pattern.ask
import akka.util.Timeout

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.reflect.ClassTag

/**
 * A typed front of an actor: its operations are asks of the actor behind it.
 */
trait CustomActorRef {

  protected def delegate: ActorRef

  /**
   * Asks the actor and expects an answer of type T.
   *
   * @param timeout how long to wait for the answer; by default as long as a command may run
   */
  protected def withResponse[T: ClassTag](message: Any, timeout: FiniteDuration = CustomActorRef.DefaultTimeout): Future[T] =
    ask(delegate, message)(Timeout(timeout)).mapTo[T]

  /**
   * Stops the actor once it has handled the messages already sent to it.
   */
  def stop(): Unit = delegate ! PoisonPill
}

object CustomActorRef {
  val DefaultTimeout: FiniteDuration = 10.minutes
}
