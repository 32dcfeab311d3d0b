package com.daldatix.commands.parsing.datatree

import scala.util.Properties.lineSeparator

object LineOmitter {
  /**
   * \r\n is listed before \r so a CRLF pair counts as one break, not two with an empty line
   * between.
   */
  val REGEX_NEWLINE = """(\r\n|\r|\n)"""
}

/// Line omitters.

trait LineOmitter {
  /** Remove lines from a string, return the new string
    *
    * @param  string  String to remove lines from
    * @return String after all lines were removed
    */
  def omit(string: String): String
}

/**
  * Omit a number of lines from the top of the string
  *
  * @param amount   How many lines to omit
  */
case class TopLineOmitter(amount: Int) extends LineOmitter {
  override def omit(string: String): String = (string split LineOmitter.REGEX_NEWLINE).drop(amount) mkString lineSeparator
}

/**
  * Omit a number of lines from the bottom of the string
  *
  * @param amount   How many lines to omit
  */
case class BottomLineOmitter(amount: Int) extends LineOmitter {
  /**
   * split drops trailing empty strings, so a final newline is not counted as a line to drop.
   * Output is rejoined with the platform separator.
   */
  override def omit(string: String): String = (string split LineOmitter.REGEX_NEWLINE).dropRight(amount) mkString lineSeparator
}

/**
  * Allow multiple omitters to work on the same input.
  *
  * @param omitters A sequence of omitters to use.
  */
case class MuxLineOmitter(omitters: Seq[LineOmitter]) extends LineOmitter {
  /**
   * Order matters, since each omitter sees the previous one's output. An empty sequence returns
   * the input unchanged.
   */
  override def omit(string: String): String = omitters.foldLeft(string)((omitted, omitter) => omitter omit omitted)
}

/**
  * Utility line-omitter which does nothing.
  */
object NoopLineOmitter extends LineOmitter {
  override def omit(string: String): String = string
}

/**
  * Omits lines matching a given regex
  *
  * @param regex A regular expression. Lines that match it will be omitted
  */
case class RegexLineOmitter(regex: String) extends LineOmitter {
  /**
   * matches needs the whole line to match the regex, not just part of it.
   */
  override def omit(string: String): String = {
    (string split LineOmitter.REGEX_NEWLINE).filterNot({ case x if x matches regex => true case _ => false })
  } mkString lineSeparator
}
