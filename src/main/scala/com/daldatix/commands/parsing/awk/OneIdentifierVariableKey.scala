/*
 * Wraps a subclass's single identifier as the one-element identifiers list.
 */
package com.daldatix.commands.parsing.awk

trait OneIdentifierVariableKey extends DaldatixAwkVariableKey {
    protected def identifier: String

    override protected val identifiers: Seq[String] = Seq(identifier)
}
