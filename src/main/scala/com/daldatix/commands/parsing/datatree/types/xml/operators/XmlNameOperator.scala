package com.daldatix.commands.parsing.datatree.types.xml.operators

import com.daldatix.commands.parsing.datatree.types.xml.{XmlChildExtractor, XmlW3cNode}

/**
 * XPath rule extension field that takes a name of a node.
 */
case class XmlNameOperator(childExtractor: XmlChildExtractor, xPath: Option[String]) extends XmlWalkOperator {
	/**
	 * Empty names are kept here, and children sharing a name collapse into one set entry.
	 */
	override def eval(node: XmlW3cNode): Set[String] = {
		// If we have a path, first find the child element
		(xPath match {
			case Some(path) => childExtractor.extract(node, path)
			case None => Set(node)
		}) map { _.name }
	}
}
