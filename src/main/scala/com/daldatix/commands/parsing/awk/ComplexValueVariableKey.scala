/*
 * Names one complex-value variable; toAwkString renders the complex keyword called with its quoted
 * identifier.
 */
package com.daldatix.commands.parsing.awk

import com.daldatix.commands.parsing.awk.extension.DaldatixVarsJawkExtension

final case class ComplexValueVariableKey(override val identifier: String) extends OneIdentifierVariableKey {
    override protected def keyword: String = DaldatixVarsJawkExtension.KEYWORD_COMPLEX
}
