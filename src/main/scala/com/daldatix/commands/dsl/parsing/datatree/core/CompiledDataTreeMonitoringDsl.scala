package com.daldatix.commands.dsl.parsing.datatree.core

/**
	* The core data needed to run a data tree based monitoring DSL
	*/
case class CompiledDataTreeMonitoringDsl[Node](metricDefinitions: Set[DataTreeMetricDefinition[Node]],
																							 dynamicVariablesDefinition: Option[DataTreeDynamicVariablesDefinition[Node]],
																							 isNoMetricsAllowed: Boolean)
