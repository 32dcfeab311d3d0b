/*
 * Splits command DSL text into sections at header lines written as "#!" followed by META,
 * COMMENTS, REMOTE::name or PARSER::name. Each section then becomes either the metadata body or
 * part of a step. parseSections slices the text once, and parseMetadata and parseSteps both read
 * that same section list. The for-comprehension in parse stops at the first Failure, so a bad
 * metadata section hides any step errors. COMMENTS sections are sliced but never read.
 */
package com.daldatix.commands.dsl

import com.daldatix.commands.dsl.parsing.EmptyParserDslCompiler
import com.daldatix.commands.dsl.{DslSectionType => t}

import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

class CollectorCommandDslParser {
  /**
    * Parses the DSL into its metadata and steps.
    *
    * @param dsl The DSL of the command.
    * @return A [[ParsedCollectorCommandDsl]] with the required info.
    */
  def parse(dsl: String): Try[ParsedCollectorCommandDsl] = {
    val sections = parseSections(dsl)

    for {
      metadataDsl <- parseMetadata(sections)
      stepsDsl <- parseSteps(sections)
    } yield ParsedCollectorCommandDsl(metadataDsl, stepsDsl)
  }

  private def parseSections(dsl: String): Seq[DslSection] = {
    val lines = dsl.split("\n")
    val headerIndices = findHeaders(lines)
    // Slice and collect
    toSections(lines, headerIndices)
  }

  private def findHeaders(lines: Seq[String]): Seq[Int] = {
    def isHeader(line: String): Boolean = {
      val regexes = DslSectionType.values map (x => x.regex)
      regexes.foldLeft(false)({
        case (bool, regex) => bool || regex.findFirstIn(line).nonEmpty
      })
    }

    lines.zipWithIndex.collect {
      case (line, index) if isHeader(line) => index
    }
  }

  private def toSections(lines: Seq[String], headerIndices: Seq[Int]): Seq[DslSection] = {
    // The header was already matched by isHeader, so at least one regex matches. If several match,
    // the first value in declaration order wins.
    def sectionType(line: String): DslSectionType.DslSectionType = DslSectionType.values
      .filter(_.regex.findFirstIn(line).nonEmpty)
      .head

    // Each header's body runs up to the next header, and the end of the text closes the last one.
    // For example, headers at [0, 3, 5] in 8 lines give the ranges (0,3), (3,5) and (5,8). Lines
    // before the first header belong to no section.
    headerIndices.zip(headerIndices.drop(1) :+ lines.size).map {
      case (from: Int, to: Int) =>
        val header = lines(from)
        val body = lines.slice(from + 1, to).mkString("\n").trim

        DslSection(header, body, sectionType(header))
    }
  }

  private def parseMetadata(sections: Seq[DslSection]): Try[String] = {
    val metaSections = sections.filter(_.sectionType == t.Metadata)

    if (metaSections.isEmpty) {
      Failure(new Exception("No metadata section found"))
    }
    else if (metaSections.size > 1) {
      Failure(new Exception("More than one metadata section was found"))
    }
    else {
      Success(metaSections.head.body)
    }
  }

  private def parseSteps(sections: Seq[DslSection]): Try[Seq[StepDsl]] = {
    // indexWhere finds the first occurrence. Each recursive call handles one remote/parser pair
    // and then continues with the sections after that parser.
    val remoteIndex = sections.indexWhere(_.sectionType == t.Remote)
    val parserIndex = sections.indexWhere(_.sectionType == t.Parser)

    if (remoteIndex == -1 && parserIndex == -1) {
      Success(Seq())
    } else if (remoteIndex > -1 && parserIndex < 0 && remoteIndex == sections.size - 1) {
      // If we have an outstanding step with no parser at the end of the file, let's handle that a-okay
      Success(Seq(parseStep(sections(remoteIndex), None)))
    } else if (remoteIndex > -1 && parserIndex < 0) {
      Failure(new Exception("Found an orphan remote section without a parser"))
    } else if (remoteIndex == -1 || remoteIndex > parserIndex || parserIndex <= -1) {
      Failure(new Exception("Found an orphan parser section"))
    } else if (sections.lastIndexWhere(_.sectionType == t.Remote, parserIndex) != remoteIndex) {
      Failure(new Exception("Found an orphan remote section without a parser"))
    } else {
      val step = parseStep(sections(remoteIndex), Some(sections(parserIndex)))

      parseSteps(sections.slice(parserIndex + 1, sections.size)).map(
        steps => Seq(step) ++ steps
      )
    }
  }

  private def parseStep(remoteSection: DslSection, parserSection: Option[DslSection]): StepDsl = {
    def parseName(section: Option[DslSection], sectionType: t.DslSectionType): String = section match {
      // group(1) is the \w+ name after REMOTE:: or PARSER::, and the header was classified by this
      // same regex.
      case Some(s) => sectionType.regex.findFirstMatchIn(s.header).get.group(1)
      case None => EmptyParserDslCompiler.PARSER_NAME // No parser provided, whatever the remote is, let's just throw it out with a dummy parser
    }

    StepDsl(
      parseName(Some(remoteSection), t.Remote),
      remoteSection.body,
      parseName(parserSection, t.Parser),
      parserSection.map(_.body).getOrElse("")
    )
  }
}

private case class DslSection(header: String, body: String, sectionType: t.DslSectionType)

private object DslSectionType extends Enumeration {
  import scala.language.implicitConversions
  protected case class Val(regex: Regex) extends super.Val
  /**
   * Lets code read .regex from the plain Value items returned by values. The cast holds because
   * every member below is built with Val.
   */
  implicit def valueToDslHeaderTypeVal(x: Value): Val = x.asInstanceOf[Val]

  type DslSectionType = Val

  private val HEADER_SIGN = "#!"

  /**
   * Whitespace is allowed before and after "#!", so "  #! REMOTE::fetch" is a Remote header named
   * fetch.
   */
  val Metadata = Val(s"(?m)^\\s*$HEADER_SIGN\\s*META".r)
  val Comments = Val(s"(?m)^\\s*$HEADER_SIGN\\s*COMMENTS".r)
  val Remote = Val(s"""(?m)^\\s*$HEADER_SIGN\\s*REMOTE::(\\w+)""".r)
  val Parser = Val(s"""(?m)^\\s*$HEADER_SIGN\\s*PARSER::(\\w+)""".r)
}
