/*
 * Binds the generic data-tree walk operator to XmlW3cNode for the XML operators.
 */
package com.daldatix.commands.parsing.datatree.types.xml.operators

import com.daldatix.commands.parsing.datatree.types.xml.XmlW3cNode
import com.daldatix.commands.parsing.datatree.walk.DataTreeWalkOperator

trait XmlWalkOperator extends DataTreeWalkOperator[XmlW3cNode]
