package com.daldatix.utils.common

import scala.collection.TraversableLike
import scala.collection.generic.CanBuildFrom
import scala.language.higherKinds
import scala.util.{Failure, Success, Try}

object TryHelper {

  /**
   * Turns a collection of attempts into one attempt of a collection of the same kind.
   */
  implicit class TraversableOfAttemptsHelper[A, CC[X] <: TraversableLike[X, CC[X]]](attempts: CC[Try[A]]) {

    /**
     * Success of all the values, in traversal order, when every attempt succeeded; otherwise the first Failure
     * met in traversal order.
     */
    def flattenAttempts()(implicit bf: CanBuildFrom[CC[Try[A]], A, CC[A]]): Try[CC[A]] = {
      val builder = bf(attempts)
      val firstFailure = attempts.find(_.isFailure)
      firstFailure match {
        case Some(Failure(e)) => Failure(e)
        case _ =>
          attempts.foreach(attempt => builder += attempt.get)
          Success(builder.result())
      }
    }
  }
}
