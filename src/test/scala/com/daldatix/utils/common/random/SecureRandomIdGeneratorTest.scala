/*
 * Checks that SecureRandomIdGenerator asynchronously yields differing lowercase hex ids, two
 * characters per unit of its size argument.
 */
package com.daldatix.utils.common.random

import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class SecureRandomIdGeneratorTest {

  @Test
  def generatesHexIds(): Unit = {
    val generator = new SecureRandomIdGenerator()
    val first = Await.result(generator.generate, 5.seconds)
    val second = Await.result(generator.generate, 5.seconds)

    assertTrue(first.matches("[0-9a-f]{256}"))
    assertNotEquals(first, second)
    // A size of 4 gives 8 characters, so the default 256-character id matches a size of 128.
    assertEquals(8, Await.result(new SecureRandomIdGenerator(4).generate, 5.seconds).length)
  }
}
