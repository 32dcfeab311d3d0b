package com.daldatix.collector.commandrunner

import java.util

/**
 * Reads a map written in the hstore text form: `"key"=>"value" "key2"=>"value2"` (pairs separated by blanks or
 * commas; `\"` and `\\` escape a quote and a backslash).
 */
object HstoreReader {
  private val Quoted = """"((?:[^"\\]|\\.)*)""""
  private val Pair = s"""\\s*$Quoted\\s*=>\\s*$Quoted\\s*,?""".r

  /**
   * @throws IllegalArgumentException when the text is not a list of quoted pairs
   */
  def fromString(hstore: String): util.Map[String, String] = {
    val map = new util.LinkedHashMap[String, String]()
    var position = 0
    for (pair <- Pair.findAllMatchIn(hstore)) {
      if (pair.start != position) throw new IllegalArgumentException(s"Not an hstore map at position $position: $hstore")
      map.put(unescape(pair.group(1)), unescape(pair.group(2)))
      position = pair.end
    }
    if (hstore.substring(position).trim.nonEmpty) throw new IllegalArgumentException(s"Not an hstore map at position $position: $hstore")
    map
  }

  private def unescape(text: String): String = text.replaceAll("""\\(.)""", "$1")
}
