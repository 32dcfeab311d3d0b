package com.daldatix.commands.parsing.datatree.types.xml.operators

import com.daldatix.commands.parsing.datatree.types.xml.XmlW3cNode

import scala.util.Try

/**
 * Every matched node's text is summed, equal texts too.
 */
case class XmlSumOperator(xmlTextOperator: XmlTextOperator) extends XmlWalkOperator {
	override def eval(node: XmlW3cNode): Set[String] = {
		// Texts that don't parse as numbers are skipped
		val nodes = xmlTextOperator.xPath.fold(Set(node))(xmlTextOperator.childExtractor.extract(node, _))
		val doubles = nodes.toSeq.flatMap(_.text).flatMap(s => Try(s.toDouble).toOption)

		// No numeric text gives an empty set, not "0.0".
		if (doubles.isEmpty) {
			Set()
		} else {
			Set(doubles.foldLeft(0.0)(_ + _).toString)
		}
	}
}
