/*
 * Defines the closed set of row keys, each converting to its matching awk variable key; the
 * ValueKey subtype groups the single double value and named complex values apart from tags,
 * temporaries and dynamic variables.
 */
package com.daldatix.commands.parsing.datatree

import com.daldatix.commands.parsing.awk
import com.daldatix.commands.parsing.awk._

sealed trait RowKey {
  def toAwkVariable: DaldatixAwkVariableKey
}

sealed trait ValueKey extends RowKey

final case class TagKey(name: String) extends RowKey {
  override def toAwkVariable: DaldatixAwkVariableKey = TagVariableKey(name)
}

object DoubleValueKey extends ValueKey {
  override def toAwkVariable: DaldatixAwkVariableKey = DoubleValueVariableKey
}

final case class ComplexValueKey(name: String) extends ValueKey {
  override def toAwkVariable: DaldatixAwkVariableKey = ComplexValueVariableKey(name)
}

final case class TemporaryVariableKey(name: String) extends RowKey {
  /**
   * The awk prefix selects the awk package's same-named class, not this file's.
   */
  override def toAwkVariable: DaldatixAwkVariableKey = awk.TemporaryVariableKey(name)
}

final case class DynamicVariableKey(name: String) extends RowKey {
  override def toAwkVariable: DaldatixAwkVariableKey = awk.DynamicVariableKey(name)
}
