/*
 * Selects child nodes by evaluating an XPath expression against a wrapped DOM node, and reads an
 * XPath cache size from configuration.
 */
package com.daldatix.commands.parsing.datatree.types.xml

import com.daldatix.commands.parsing.datatree.walk.ChildExtractor
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import javax.xml.xpath.{XPathConstants, XPathFactory}
import org.w3c.dom.NodeList

class XmlChildExtractor extends ChildExtractor[XmlW3cNode] {
  override def extract(node: XmlW3cNode, childrenPath: String): Set[XmlW3cNode] = {
    // A new XPath object is made on every call.
    val xpath = XPathFactory.newInstance.newXPath
    xpath.evaluate(childrenPath, node.node, XPathConstants.NODESET) match {
      // Matches go into a Set, so document order is lost; an expression that matches nothing gives
      // an empty set.
      case nodeList: NodeList => (0 until nodeList.getLength).toSet.map((i: Int) => XmlW3cNode(nodeList.item(i)))
      case _ => Set()
    }
  }
}

object XmlChildExtractor {
  def getCacheSize(config: TypesafeConfiguration) = config.getInt("parsers.xml.xpath-cache-size")
}
