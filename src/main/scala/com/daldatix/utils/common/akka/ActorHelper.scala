package com.daldatix.utils.common.akka

import java.nio.charset.StandardCharsets

object ActorHelper {
  private val AllowedCharacter = """[-\w:@&=+,.!~*'_;]""".r

  /**
   * Makes a valid actor name of any text: every character an actor path element does not allow (and `$`) is
   * replaced by the `%XX` encoding of its UTF-8 bytes.
   */
  def validateName(name: String): String = name.flatMap { c =>
    if (AllowedCharacter.pattern.matcher(c.toString).matches()) c.toString
    else c.toString.getBytes(StandardCharsets.UTF_8).map(b => "%%%02X".format(b & 0xff)).mkString
  }
}
