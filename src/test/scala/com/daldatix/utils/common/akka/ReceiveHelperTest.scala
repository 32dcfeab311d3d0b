package com.daldatix.utils.common.akka

import com.daldatix.utils.common.akka.ReceiveHelper._
import org.junit.Assert._
import org.junit.Test

class ReceiveHelperTest {

  @Test
  def checksTheMessageClass(): Unit = {
    var handled = List[Any]()
    val anyString = customReceiveToGeneric[String] { case s => handled ::= s }
    val positive = customReceiveToGeneric[Integer] { case i if i > 0 => handled ::= i }
    val receive = join(anyString, positive, { case _ => handled ::= "rest" })

    assertFalse(anyString.isDefinedAt(1))
    assertFalse(positive.isDefinedAt(-1))
    Seq("a", 2, -1).foreach(receive)
    assertEquals(List("rest", 2, "a"), handled)
  }
}
