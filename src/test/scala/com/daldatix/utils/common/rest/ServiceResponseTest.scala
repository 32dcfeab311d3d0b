/*
 * Checks ServiceResponse's helpers. Lists fold into one response, and map and flatMap keep
 * failures. Options and Trys convert to responses, and a throwing block becomes a completed
 * failure.
 */
package com.daldatix.utils.common.rest

import com.daldatix.utils.common.rest.ServiceResponse._
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class ServiceResponseTest {

  @Test
  def toSingleResponse(): Unit = {
    assertEquals(Success(List(1, 2)), List[ServiceResponse[Int]](Success(1), Success(2)).toSingleResponse)
    // The first non-success is returned as is, so NotFound wins and the later GenericFailure is
    // never reached.
    assertEquals(NotFound, List[ServiceResponse[Int]](Success(1), NotFound, GenericFailure("x")).toSingleResponse)
    assertEquals(Success(List()), List[ServiceResponse[Int]]().toSingleResponse)
  }

  @Test
  def combinators(): Unit = {
    // Division by zero inside map comes back as a GenericFailure rather than escaping as an
    // exception.
    val failed = Success(1).map(_ / 0)
    assertTrue(failed.isInstanceOf[GenericFailure])
    assertEquals(NotFound, (NotFound: ServiceResponse[Int]).flatMap(i => Success(i + 1)))
    assertEquals(Success(2), Success(1).flatMap(i => Success(i + 1)))
    assertEquals(NotFound, None.toSuccessOrElse(NotFound))
    assertEquals(ModelValidationFailure("bad"),
      scala.util.Try[Int](sys.error("bad")).toServiceResponse(e => ModelValidationFailure(e.getMessage)))
  }

  @Test
  def futureRecoverWithMessageRecoversABlockThatThrows(): Unit = {
    val error = new IllegalStateException("bad")
    // The block is taken by name, so the throw occurs inside the helper and returns as a
    // GenericFailure carrying the message and the exception.
    assertEquals(GenericFailure("failed", Some(error)),
      Await.result(futureRecoverWithMessage[Int]("failed")(throw error), 5.seconds))
  }
}
