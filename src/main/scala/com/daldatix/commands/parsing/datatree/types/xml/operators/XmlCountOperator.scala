package com.daldatix.commands.parsing.datatree.types.xml.operators

import com.daldatix.commands.parsing.datatree.types.xml.{XmlChildExtractor, XmlW3cNode}

/**
 * XPath rule extension field that counts the amount of children that matches the xPath.
 */
case class XmlCountOperator(childExtractor: XmlChildExtractor, xPath: String) extends XmlWalkOperator {
	/**
	 * Always exactly one value: a path matching nothing gives "0", never an empty set.
	 */
	override def eval(node: XmlW3cNode): Set[String] = Set(childExtractor.extract(node, xPath).size.toString)
}
