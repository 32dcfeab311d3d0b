package com.daldatix.commands.dsl.parsing.datatree.core

import com.daldatix.commands.dsl.parsing.datatree.core.DataTreeMetricDefinition.ValueDefinition
import com.daldatix.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.commands.parsing.datatree.walk.NodeContext

/**
 * Holds the ways a metric value is taken from its row. ValueDefinition is sealed, so every variant
 * lives in this file and a match can cover DoubleDefinition and ComplexDefinition exhaustively.
 * ComplexDefinition's isArray flag selects whether an ArrayContainer or a StructContainer is
 * fetched.
 */
object DataTreeMetricDefinition {

	/**
		* The way we calculate metric value from the matching row
		*/
	sealed trait ValueDefinition

	/**
		* A simple definition where we fetch a double value directly out of the final row
		*/
	object DoubleDefinition extends ValueDefinition

	/**
		* A complex definition where we fetch the value by fetching a StructContainer or an ArrayContainer
		*
		* @param isArray whether to fetch an ArrayContainer or a StructContainer
		*/
	final case class ComplexDefinition(isArray: Boolean) extends ValueDefinition

}

/**
	* Defines a single metric with its conditions and metadata
	*
	* @param rootContext The root context that defines which other context we've inherited
	* @param transformationMap The definition of how to create the metric's value rows
	* @param valueDefinition What is the value of the metric
	* @tparam Node The abstraction of the system's tree that we're encoding
	*/
case class DataTreeMetricDefinition[Node](rootContext: NodeContext[Node],
																					transformationMap: RowTransformationMap,
																					valueDefinition: ValueDefinition)
