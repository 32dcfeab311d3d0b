/*
 * Parses raw text as JSON after the line omitter filters it, reading the root "$"; non-fatal
 * errors are rewrapped with the original as cause.
 */
package com.daldatix.commands.parsing.datatree.types.json

import com.daldatix.commands.parsing.datatree.{LineOmitter, NodeParser}
import com.jayway.jsonpath.JsonPath

import scala.util.Try
import scala.util.control.NonFatal

class StringToJsonParser(lineOmitter: LineOmitter) extends NodeParser[String, Any] {
  override def parse(rawJson: String): Try[Any] = Try {
    JsonPath.parse(lineOmitter.omit(rawJson)).read[AnyRef]("$")
  }.recover{case NonFatal(e) => throw new Exception("Failed to parse JSON", e)}
}
