package com.daldatix.commands.dsl.parsing.datatree.core

/**
 * Defines how a data tree should be walked and transformed incl its dynamic variables
 */
case class CompiledDataTreeInterrogationDsl[Node](
	interrogationDefinition: Option[DataTreeInterrogationDefinition[Node]],
	dynamicVariablesDefinition: Option[DataTreeDynamicVariablesDefinition[Node]]
)
