/*
 * Turns raw XML text into its root element, wrapped as an XmlW3cNode, after the line omitter
 * strips lines from the input; a parse error comes back as a Failure.
 */
package com.daldatix.commands.parsing.datatree.types.xml

import com.daldatix.commands.parsing.datatree.{LineOmitter, NodeParser}

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource
import scala.util.Try
import scala.util.control.NonFatal

class StringToXmlParser(lineOmitter: LineOmitter) extends NodeParser[String, XmlW3cNode] {
  override def parse(rawXml: String): Try[XmlW3cNode] = {
    Try {
      // Omission runs before parsing, so the parser only ever sees the filtered text.
      val omitted = lineOmitter.omit(rawXml)
      val factory = DocumentBuilderFactory.newInstance
      // external entities and DTDs are never resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      factory.setXIncludeAware(false)
      val document = factory.newDocumentBuilder.parse(new InputSource(new StringReader(omitted)))
      XmlW3cNode(document.getDocumentElement)
    }.recover {
      case NonFatal(e) => throw new Exception("Failed to parse XML", e)
    }
  }
}
