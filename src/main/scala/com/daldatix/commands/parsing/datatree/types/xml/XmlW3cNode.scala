/*
 * Wraps a W3C DOM node with accessors for its name, direct text, attributes and parent element.
 */
package com.daldatix.commands.parsing.datatree.types.xml

import org.w3c.dom.{Element, Node}

case class XmlW3cNode(node: Node) {
  def name: String = node.getNodeName

  def text: Option[String] = {
    // content of the first direct text child, if any
    val children = node.getChildNodes
    val childNodeIndices = 0 until children.getLength
    // Only the first TEXT_NODE child counts, so for <a> <b/>x</a> the result is the single space;
    // CDATA sections are a different node type and are skipped.
    childNodeIndices.collectFirst {
      case index if children.item(index).getNodeType == Node.TEXT_NODE =>
        children.item(index).getTextContent
    }
  }

  def attribute(name: String): Option[String] = node match {
    case element: Element if element.hasAttribute(name) => Option(element.getAttribute(name))
    case _ => None
  }

  def parent: Option[XmlW3cNode] = {
    // The document node is filtered out, so the root element reports no parent.
    Option(node.getParentNode).filter(_.getNodeType != Node.DOCUMENT_NODE).map(XmlW3cNode.apply)
  }
}
