package com.daldatix.utils.common.random
import java.security.SecureRandom

import com.daldatix.utils.common.Codecs

import scala.concurrent.{ExecutionContext, Future}

/**
  * Uses SecureRandom to generate a random token with given byte size (defaults to 128 bytes),
  * then converts it to an hexa string token
  */
class SecureRandomIdGenerator(byteSize: Int = 128)(implicit ec: ExecutionContext) extends IdGenerator {
  import SecureRandomIdGenerator.random

  override def generate: Future[String] = {
    val bytes = new Array[Byte](byteSize)
    // Each call fills a fresh array, so concurrent calls never share a buffer. The hex string is
    // two characters per byte: 128 bytes gives 256 characters.
    Future { random.nextBytes(bytes) }.map { _ => Codecs.toHexString(bytes)}
  }
}

object SecureRandomIdGenerator {
  /**
   * One generator, created on first use, is shared by every instance.
   */
  lazy val random = new SecureRandom()
}
