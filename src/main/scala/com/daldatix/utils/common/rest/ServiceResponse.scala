package com.daldatix.utils.common.rest

import com.daldatix.utils.common.rest.ServiceResponse.recoverWithMessage

import scala.collection.TraversableLike
import scala.collection.generic._
import scala.concurrent.{ ExecutionContext, Future }
import scala.util.Try
import scala.util.control.NonFatal

/**
 * Class used as a return type of private methods which represent an action on a resource. This type hold enough information to
 * parse and correctly report any type of scala failure, success or exception.
 *
 * Must be used in for comprehension which involve any of the inner type in order to enforce type safety.
 *
 */
sealed trait ServiceResponse[+A] {

  def returnValue: Option[A]

  def map[B](f: A => B): ServiceResponse[B]

  def flatMap[B](f: A => ServiceResponse[B]): ServiceResponse[B]
}

case class Success[+A](successResponse: A) extends ServiceResponse[A] {
  override def returnValue: Option[A] = Some(successResponse)

  /**
   * An exception thrown by f becomes a GenericFailure rather than propagating.
   */
  override def map[B](f: (A) => B): ServiceResponse[B] = recoverWithMessage(s"Failed to map over ServiceResponse") {
    Success(f(successResponse))
  }

  override def flatMap[B](f: (A) => ServiceResponse[B]): ServiceResponse[B] = recoverWithMessage(s"Failed to flatMap over ServiceResponse") {
    f(successResponse)
  }
}

sealed trait Failure[+A] extends ServiceResponse[A] {

  override def returnValue: Option[A] = None

  /**
   * The cast holds because every concrete Failure is Failure[Nothing] and the type is covariant.
   * The same instance is returned and f is never called.
   */
  override def map[B](f: (A) => B): ServiceResponse[B] = this.asInstanceOf[Failure[B]]

  override def flatMap[B](f: (A) => ServiceResponse[B]): ServiceResponse[B] = this.asInstanceOf[Failure[B]]
}

case class GenericFailure(message: String, throwable: Option[Throwable] = None) extends Failure[Nothing]

case class ModelValidationFailure(message: String) extends Failure[Nothing]

/**
 * A NotFound failure is not included by default into a [[GenericFailure]] since for certain types of actions it might
 * not be recognized as a failure. For example, if checking for an entity existence, a notFound will suffice to
 * indicate non-existence of such entity.
 */
case object NotFound extends Failure[Nothing]

object ServiceResponse {

  /**
   * Wrapper to ensure a message on failure is provided. Returns a [[GenericFailure]] in case of non-fatal exception.
   */
  def recoverWithMessage[A](message: String)(unsafeOperation: => ServiceResponse[A]): ServiceResponse[A] = {
    try {
      unsafeOperation
    } catch {
      // Fatal errors such as OutOfMemoryError are not caught and still propagate.
      case NonFatal(e) => GenericFailure(message, Some(e))
    }
  }

  /**
   * Wrapper to ensure a message on failure is provided. Returns a [[GenericFailure]] in case of non-fatal exception.
   */
  def futureRecoverWithMessage[A](
    message:        String
  )(unsafeOperation: => Future[ServiceResponse[A]])(implicit ec: ExecutionContext = ExecutionContext.global): Future[ServiceResponse[A]] = {
    // A failed Future, or a block that throws before giving one, is recovered. A Failure value inside a successful
    // Future passes through unchanged.
    (try unsafeOperation catch { case NonFatal(e) => Future.failed(e) }).recover { case NonFatal(e) => GenericFailure(message, Some(e)) }
  }

  implicit class ServiceResponsesHelper[A, Repr, That](responses: TraversableLike[ServiceResponse[A], Repr])(implicit bf: CanBuildFrom[Repr, A, That]) {

    /**
     * If List is empty returns empty list, otherwise:
     *  - Returns [[Success]] with contained values if List contains only [[Success]]
     *  - Returns a first [[Failure]] which contained ion the list
     *
     */
    def toSingleResponse: ServiceResponse[That] = {
      if (responses.isEmpty) {
        // Empty input gives Success of an empty collection built by bf, not a failure.
        Success(bf(responses.repr).result())
      } else {
        // The first Failure in traversal order wins, and later failures are dropped. For example,
        // List(Success(1), NotFound, GenericFailure("x")) gives NotFound.
        responses.collectFirst {
          case m: Failure[A] => m.asInstanceOf[ServiceResponse[That]]
        }.getOrElse {
          // Every element here is a Success, so List(Success(1), Success(2)) gives Success(List(1,
          // 2)).
          Success(
            responses.flatMap(_.returnValue)
          )
        }
      }
    }

    /**
     * Exposes any [[Failure]] from a list of responses or else the head of the list
     * @return
     *        - None in case list is empty
     *        - An instance of [[ServiceResponse]] in case the list contains non-failure elements
     *
     */
    def failureOrHead(): Option[ServiceResponse[A]] = {
      // A Failure anywhere is preferred over a successful head. Empty input gives None.
      responses.collectFirst {
        case m: Failure[A] => m
      }.orElse(responses.headOption)
    }
  }

  implicit class OptionToServiceResponse[A](option: Option[A]) {
    /**
     * ifEmpty is a by-value parameter, so it is evaluated even when the option is defined.
     */
    def toSuccessOrElse(ifEmpty: ServiceResponse[A]): ServiceResponse[A] = option.map(Success(_)).getOrElse(ifEmpty)
  }

  implicit class TryToServiceResponse[A](`try`: Try[A]) {
    def toServiceResponse(onFailure: Throwable => ServiceResponse[A]): ServiceResponse[A] = {
      `try` match {
        case scala.util.Success(successResponse) => Success(successResponse)
        // onFailure chooses the failure type, and the exception is not wrapped automatically.
        case scala.util.Failure(exception)       => onFailure(exception)
      }
    }
  }

}
