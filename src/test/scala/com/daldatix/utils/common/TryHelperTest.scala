package com.daldatix.utils.common

import com.daldatix.utils.common.TryHelper._
import org.junit.Assert._
import org.junit.Test

import scala.util.{Failure, Success, Try}

class TryHelperTest {

  @Test
  def keepsTheCollectionKindAndOrder(): Unit = {
    val set: Try[Set[Int]] = Set(Try(1), Try(2)).flattenAttempts
    assertEquals(Success(Set(1, 2)), set)
    val seq: Try[Seq[Int]] = Seq(Try(3), Try(1), Try(2)).flattenAttempts()
    assertEquals(Success(Seq(3, 1, 2)), seq)
    assertEquals(Success(List()), List[Try[Int]]().flattenAttempts)
  }

  @Test
  def firstFailureWins(): Unit = {
    val first = new IllegalStateException("first")
    val attempts = List(Success(1), Failure(first), Failure(new IllegalStateException("second")))
    assertEquals(Failure(first), attempts.flattenAttempts)
  }
}
