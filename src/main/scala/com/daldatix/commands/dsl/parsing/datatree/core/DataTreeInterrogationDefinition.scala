package com.daldatix.commands.dsl.parsing.datatree.core

import com.daldatix.commands.parsing.datatree.RowKey
import com.daldatix.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.commands.parsing.datatree.walk.DataTreeWalkOperator

/**
 * Defines how a data tree should be walked and transformed
 * @param walkMap dictionary of operators matching a row
 * @param transformationMap dictionary of transformations per data row
 */
case class DataTreeInterrogationDefinition[Node](
	walkMap: Map[RowKey, DataTreeWalkOperator[Node]],
	transformationMap: RowTransformationMap)
