package com.daldatix.commands.dsl.parsing.datatree

import com.daldatix.commands.parsing.datatree.RowKey
import net.jcazevedo.moultingyaml.YamlValue

/**
 * Represent a node in the automatically generated data tree which is built based on a map of data
 * @param current the values in the current level
 * @param nested child nodes
 */
case class RawOperatorsNode(current: Map[RowKey, YamlValue], nested: Map[String, RawOperatorsNode])
