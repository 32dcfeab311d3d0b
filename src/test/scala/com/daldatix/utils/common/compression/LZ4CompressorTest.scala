package com.daldatix.utils.common.compression

import java.nio.ByteBuffer

import org.junit.Assert._
import org.junit.Test

class LZ4CompressorTest {
  private val compressor: StringCompressor = new LZ4Compressor

  @Test
  def roundTrip(): Unit = {
    for (text <- Seq("", "interface eth0 up", "température ✓ " * 5000)) {
      assertEquals(text, compressor.compress(text).flatMap(compressor.decompress).get)
    }
  }

  @Test
  def refusesALengthBeyondTheRatio(): Unit = {
    val compressed = compressor.compress("abc").get
    ByteBuffer.wrap(compressed).putInt(256 * (compressed.length - 4))
    assertTrue(compressor.decompress(compressed).isFailure)
  }
}
