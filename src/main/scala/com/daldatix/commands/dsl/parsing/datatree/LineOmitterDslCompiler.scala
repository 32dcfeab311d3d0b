package com.daldatix.commands.dsl.parsing.datatree

import com.daldatix.commands.parsing.datatree._
import com.daldatix.utils.common.TryHelper._
import com.daldatix.utils.common.yaml.YamlHelper._
import net.jcazevedo.moultingyaml._

import scala.util.{Failure, Success, Try}

/**
  * DSL Compiler to [[LineOmitter]]s.
  */
class LineOmitterDslCompiler {

  import LineOmitterDslCompiler._

  /**
   * The object form allows at most one top and one bottom count. The array form keeps element
   * order and may repeat kinds.
   */
  def compile(yaml: YamlValue): Try[LineOmitter] = {
    getYamlValue(yaml, KEYWORD_OMIT) match {
      case Some(YamlObject(fields)) =>
        // The values are interpret as trimming the top X value and trimming the bottom Y values
        compile(fields)
      case Some(YamlArray(elements)) =>
        // The values are interpret as trimming from the top and the bottom according to the order the elements appear
        compile(elements)

      // Any other value fails, while a missing section means no lines are omitted.
      case Some(_) =>
        Failure(new Exception(s"The '$KEYWORD_OMIT' section isn't in a key/value format"))

      // No omitters
      case None =>
        Success(NoopLineOmitter)
    }
  }

  private def compile(elements: Seq[YamlValue]): Try[LineOmitter] = {
    /**
      * Here we create an omitter for each entry in the sequence of the yaml, and then we create a mux-omitter that aggregates them.
      */

    def createValidatedRegexOmitter(regex: String) = {
      // The pattern is compiled only to reject bad syntax at DSL compile time, before any lines
      // are processed. The compiled result is discarded and only the string is kept.
      Try(regex.r) match {
        case Failure(exception) =>
          Failure(new Exception(s"Not valid regex", exception))
        case Success(_) =>
          Success(RegexLineOmitter(regex))
      }
    }

    elements.map {
      // Each element must be a single-key object, for example `- _top: 2`.
      case YamlObject(fields) if fields.size == 1 => fields.head match {

        case (YamlString(KEYWORD_TOP), v) => compileNumber(KEYWORD_TOP, v).map(TopLineOmitter)
        case (YamlString(KEYWORD_BOTTOM), v) => compileNumber(KEYWORD_BOTTOM, v).map(BottomLineOmitter)
        // A non-string regex value falls through to the unknown-entry case below.
        case (YamlString(KEYWORD_REGEX), YamlString(v)) => createValidatedRegexOmitter(v)
        case (k, v) => Failure(new Exception(s"Unknown omitter entry: $k -> $v"))

      }
      case v => Failure(new Exception(s"Each omitter should be with one key/value. Actual: ${v.prettyPrint}"))
    }.flattenAttempts.map(MuxLineOmitter)
  }

  /**
   * Only the top and bottom keys are read here, and any other keys, including the regex key, are
   * silently ignored.
   */
  private def compile(fields: Map[YamlValue, YamlValue]): Try[LineOmitter] = {

    def toOmitter(topNumber: Option[Int], bottomNumber: Option[Int]): Try[LineOmitter] = {
      val topOmitter = topNumber.map(TopLineOmitter)
      val bottomOmitter = bottomNumber.map(BottomLineOmitter)

      (topOmitter, bottomOmitter) match {
        // Top is placed before bottom in the combined omitter.
        case (Some(top), Some(bottom)) => Success(MuxLineOmitter(Seq(top, bottom)))
        case (Some(top), None) => Success(top)
        case (None, Some(bottom)) => Success(bottom)
        // An object with neither key fails instead of producing a no-op omitter.
        case (None, None) =>
          Failure(new Exception(s"No known line omitters defined in '$KEYWORD_OMIT' section"))
      }
    }

    // Top is parsed first, and a failure there stops before bottom is read.
    for {
      topNumber <- compileNumber(fields, KEYWORD_TOP)
      bottomNumber <- compileNumber(fields, KEYWORD_BOTTOM)
      omitter <- toOmitter(topNumber, bottomNumber)
    } yield omitter
  }

  private def compileNumber(key: String, value: YamlValue): Try[Int] = value match {
    // isValidInt rejects fractions and out-of-range values, for example 2.5 or 3000000000.
    case YamlNumber(number) if number.isValidInt => // This should always be the case - we expect an int number
      Success(number.toIntExact)
    case YamlNumber(s) => // Not an int
      Failure(new Exception(s"Value of '$key' is a not an integer but: $s"))
    case YamlString(s) =>
      try {
        // "-3" parses to -3, since negative counts are not rejected here, while " 5" throws.
        Success(s.toInt) // Try to parse the string as int
      } catch {
        case _: NumberFormatException =>
          Failure(new Exception(s"Value of '$key' is a string which doesn't represent an integer"))
      }
    case _ => // Not a string and not a number... not a valid value for line omitters
      Failure(new Exception(s"Value of '$key' isn't an integer"))
  }

  /**
   * An absent key gives None rather than a Failure.
   */
  private def compileNumber(fields: Map[YamlValue, YamlValue], name: String): Try[Option[Int]] = fields.get(YamlString(name)) match {
    case Some(v) => compileNumber(name, v).map(Some(_))
    case None => Success(None)
  }

}

object LineOmitterDslCompiler {
  private[datatree] val KEYWORD_OMIT: String = "_omit"
  private[datatree] val KEYWORD_TOP: String = "_top"
  private[datatree] val KEYWORD_BOTTOM: String = "_bottom"
  private[datatree] val KEYWORD_REGEX: String = "_regex"
}
