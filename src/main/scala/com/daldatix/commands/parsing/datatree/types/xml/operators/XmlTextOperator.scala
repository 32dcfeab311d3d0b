/*
 * Yields the non-empty texts of the nodes an optional path selects, or of the given node itself
 * when no path is set.
 */
package com.daldatix.commands.parsing.datatree.types.xml.operators

import com.daldatix.commands.parsing.datatree.types.xml.{XmlChildExtractor, XmlW3cNode}

case class XmlTextOperator(childExtractor: XmlChildExtractor, xPath: Option[String]) extends XmlWalkOperator {
	override def eval(node: XmlW3cNode): Set[String] = {
		val nodes = xPath match {
			case Some(path) =>
				childExtractor.extract(node, path)
			case None => Set(node)
		}

		// Being a Set, equal texts from different nodes collapse into one.
		nodes.flatMap(_.text).filter(_.nonEmpty)
	}
}
