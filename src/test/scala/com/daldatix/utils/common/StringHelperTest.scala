package com.daldatix.utils.common

import _root_.akka.http.scaladsl.model.Uri
import com.daldatix.utils.common.StringHelper._
import org.junit.Assert._
import org.junit.Test

class StringHelperTest {
  private val variables = Map("ip-address" -> "127.0.0.1", "credentials.api-key" -> "k$1\\x")

  @Test
  def replacesPlaceholders(): Unit = {
    assertEquals("https://127.0.0.1/api?key=k$1\\x", format("https://@ip-address@/api?key=@credentials.api-key@", variables).get)
    val awk = """{ print $1, $(NF-1) } /a@b/ { n++ }"""
    assertEquals(awk, format(awk, variables).get)
  }

  @Test
  def unknownVariables(): Unit = {
    assertTrue(format("@ip-address@ @credentials.password@", variables).isFailure)

    val url = formatUnchecked("https://@ip-address@/x?key=@credentials.password@", variables)
    assertEquals("https://127.0.0.1/x?key=@credentials.password@", Uri(url).toString)
    assertEquals("https://127.0.0.1/x?key=pw",
      format(Uri(url).toString, Map("credentials.password" -> "pw")).get)
  }
}
