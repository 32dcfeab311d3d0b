package com.daldatix.utils.common.akka

import akka.actor.Actor
import com.daldatix.utils.common.instrument.Instrumentation
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.ExecutionContext

/**
 * Base of the project's actors: logging, instrumentation, an execution context and named behaviour changes.
 */
trait DaldatixActor extends Actor with StrictLogging with Instrumentation {

  /**
   * The actor's dispatcher. Typed as a plain ExecutionContext so that it does not compete with
   * `context.dispatcher` where a subclass imports `context._`.
   */
  implicit val ec: ExecutionContext = context.dispatcher

  private var stateName: Option[String] = None

  /**
   * The name of the behaviour the actor starts with.
   */
  def initialState(): String = "initial"

  /**
   * Switches to the new behaviour and logs the change of state.
   */
  def changeState(newState: Receive, stateName: String = "unnamed"): Unit = {
    logger.debug(s"${self.path} changes state from '${this.stateName.getOrElse(initialState())}' to '$stateName'")
    this.stateName = Some(stateName)
    context.become(newState)
  }
}
