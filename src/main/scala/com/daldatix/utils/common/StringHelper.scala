package com.daldatix.utils.common

import scala.util.Try
import scala.util.matching.Regex

/**
 * Substitutes variables in text. A variable is written `@name@`, the name made of letters, digits, `_`, `.` and
 * `-` (e.g. `@ip-address@`, `@credentials.api-key@`). This form survives URI rendering and does not collide with
 * shell, AWK, XPath or JSONPath syntax.
 */
object StringHelper {

  private val Placeholder: Regex = """@([A-Za-z0-9_.\-]+)@""".r

  /**
   * Replaces every placeholder by its value. Fails if a placeholder names a variable missing from the map; text
   * without placeholders comes back unchanged.
   */
  def format(formatString: String, replacements: Map[String, String]): Try[String] = Try {
    Placeholder.replaceAllIn(formatString, m => Regex.quoteReplacement(replacements.getOrElse(m.group(1),
      throw new NoSuchElementException(s"No value for the variable '${m.group(1)}' in '$formatString'"))))
  }

  /**
   * Replaces the placeholders whose variable is in the map and leaves the others as they are.
   */
  def formatUnchecked(formatString: String, replacements: Map[String, String]): String =
    Placeholder.replaceAllIn(formatString, m => Regex.quoteReplacement(replacements.getOrElse(m.group(1), m.matched)))
}
