/*
 * Checks that interrogation succeeds only when the tag map holds a tag besides ip-address,
 * api-key, username and password, and otherwise fails with a fixed message.
 */
package com.daldatix.collector.actors.interrogation

import org.junit.Assert._
import org.junit.Test

class BasicInterrogationTest {

  @Test
  def succeedsOnlyWithTagsBeyondTheGlobalVariables(): Unit = {
    val globals = Map("ip-address" -> "127.0.0.11", "api-key" -> "k", "username" -> "u", "password" -> "p")

    assertEquals(InterrogationSuccess, BasicInterrogation.isSuccess(globals + ("vendor" -> "v")))
    BasicInterrogation.isSuccess(globals) match {
      case InterrogationFailure(reason) => assertEquals("Can't find any tags for device.", reason.getMessage)
      case other => fail(s"$other")
    }
  }
}
