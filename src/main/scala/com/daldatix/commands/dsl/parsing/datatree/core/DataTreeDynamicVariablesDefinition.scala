package com.daldatix.commands.dsl.parsing.datatree.core

import com.daldatix.commands.parsing.datatree.RowKey
import com.daldatix.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.commands.parsing.datatree.walk.DataTreeWalkOperator

/**
 * A key present in both walkMap and transformationMap appears only once in allKeys, because it is
 * a set union.
 */
case class DataTreeDynamicVariablesDefinition[Node](walkMap: Map[RowKey, DataTreeWalkOperator[Node]], transformationMap: RowTransformationMap) {

	/**
		* @return all keys from both the walk and the transformation maps
		*/
	def allKeys: Set[RowKey] = walkMap.keySet ++ transformationMap.keySet

}
