package com.daldatix.utils.common

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success}

object FutureHelper {

  /**
   * Completes with the first of the futures that succeeds. Fails only when all of them fail (with the last
   * failure), or at once when there is none.
   */
  def firstSucceededOf[T](futures: TraversableOnce[Future[T]])(implicit ec: ExecutionContext): Future[T] = {
    val all = futures.toList
    if (all.isEmpty) {
      Future.failed(new NoSuchElementException("No future to wait for"))
    } else {
      val promise = Promise[T]()
      val pending = new java.util.concurrent.atomic.AtomicInteger(all.size)
      all.foreach(_.onComplete {
        case Success(value) => promise.trySuccess(value)
        case Failure(e) => if (pending.decrementAndGet() == 0) promise.tryFailure(e)
      })
      promise.future
    }
  }
}
