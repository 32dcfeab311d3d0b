package com.daldatix.commands.parsing.datatree.types.xml.operators

import com.daldatix.commands.parsing.datatree.types.xml.{XmlChildExtractor, XmlW3cNode}

/**
 * XPath rule extension field that takes an attribute of a node.
 */
case class XmlAttributeOperator(childExtractor: XmlChildExtractor, attributeName: String, xPath: Option[String]) extends XmlWalkOperator {
	/**
	 * Values come back as a Set, so equal attributes on several children merge into one, and empty
	 * values are dropped.
	 */
	override def eval(node: XmlW3cNode): Set[String] = {
		// If we have a path, first find the child element
		(xPath match {
			case Some(path) => childExtractor.extract(node, path)
			case None => Set(node)
		}) flatMap { _.attribute(attributeName) } filter { _.nonEmpty }
	}
}
