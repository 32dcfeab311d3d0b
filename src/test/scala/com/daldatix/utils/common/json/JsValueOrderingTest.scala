/*
 * Checks that JsValueOrdering compares JSON by structure, ignoring object key order and array
 * element order, while a changed element, an array's size or a differing JSON type still compares
 * unequal.
 */
package com.daldatix.utils.common.json

import org.junit.Assert._
import org.junit.Test
import spray.json._

class JsValueOrderingTest {

  @Test
  def ignoresKeyAndElementOrder(): Unit = {
    val x = """{"tags":{"if":"eth0","host":"r1"},"values":[1,2,3]}""".parseJson
    val y = """{"values":[3,1,2],"tags":{"host":"r1","if":"eth0"}}""".parseJson

    assertEquals(0, JsValueOrdering.compare(x, y))
    assertNotEquals(0, JsValueOrdering.compare(x, """{"values":[3,1,4],"tags":{"host":"r1","if":"eth0"}}""".parseJson))
    // [9] sorts before [1,1], so size weighs before contents.
    assertTrue(JsValueOrdering.compare(JsArray(JsNumber(9)), JsArray(JsNumber(1), JsNumber(1))) < 0)
    assertNotEquals(0, JsValueOrdering.compare(JsString("1"), JsNumber(1)))
  }
}
