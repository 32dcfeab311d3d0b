/*
 * Fixes the walk operator's node type to Any for JSON trees.
 */
package com.daldatix.commands.parsing.datatree.types.json.operators

import com.daldatix.commands.parsing.datatree.walk.DataTreeWalkOperator

trait JsonWalkOperator extends DataTreeWalkOperator[Any]
