package com.daldatix.utils.common.akka

import akka.actor.{Actor, ActorRef, ActorRefFactory, Props}

/**
 * Builds an actor from a factory and wraps its reference in a [[CustomActorRef]].
 *
 * @param actorFactory creates the actor; called by akka only
 * @param wrap         wraps the reference of the new actor
 */
case class CustomActorRefBuilder[T <: CustomActorRef](actorFactory: () => Actor)(wrap: ActorRef => T) {

  def build(factory: ActorRefFactory, name: String): T = wrap(factory.actorOf(Props(actorFactory()), name))
}
