package com.daldatix.utils.common.akka

import akka.actor.Actor

import scala.reflect.{ClassTag, classTag}

object ReceiveHelper {

  /**
   * Lifts a partial function over messages of type T to a Receive. A message of another class is not defined,
   * even when the partial function would take anything (`case _ =>`).
   */
  def customReceiveToGeneric[T: ClassTag](pf: PartialFunction[T, Unit]): Actor.Receive = new Actor.Receive {
    override def isDefinedAt(message: Any): Boolean = classTag[T].unapply(message).exists(pf.isDefinedAt)

    override def apply(message: Any): Unit = pf(message.asInstanceOf[T])
  }

  /**
   * Tries the receives in the given order.
   */
  def join(receives: Actor.Receive*): Actor.Receive = receives.foldLeft[Actor.Receive](Actor.emptyBehavior)(_ orElse _)
}
