package com.daldatix.utils.common.crypto

import com.daldatix.utils.common.crypto.v1.DaldatixCipherV1
import javax.crypto.KeyGenerator
import org.junit.Assert._
import org.junit.Test
import spray.json._

import scala.util.Success

class RootDaldatixCipherTest {
  private val v1 = new DaldatixCipherV1(Success(KeyGenerator.getInstance("AES").generateKey()))

  @Test
  def roundTripThroughVersionOne(): Unit = {
    val cipher = RootDaldatixCipher(v1, v1)
    val encrypted = cipher.encrypt("show running-config").get

    assertEquals(JsString("1"), encrypted.parseJson.asJsObject.fields("v"))
    assertFalse(encrypted.contains("running-config"))
    assertEquals("show running-config", cipher.decrypt(encrypted).get)
  }

  @Test
  def refusesWhatItCannotDecrypt(): Unit = {
    val fromV1 = RootDaldatixCipher(v1).encrypt("x").get
    assertTrue(RootDaldatixCipher(v1, NoopDaldatixCipher).decrypt(fromV1).failed.get.isInstanceOf[UnsupportedOperationException])

    val otherKey = new DaldatixCipherV1(Success(KeyGenerator.getInstance("AES").generateKey()))
    assertTrue(RootDaldatixCipher(otherKey, otherKey).decrypt(fromV1).isFailure)

    val withoutKey = new DaldatixCipherV1(DaldatixCipherV1.key(None))
    assertTrue(withoutKey.encrypt("x").isFailure)
  }
}
