/*
 * Variable key pairing one identifier with the extension's dynamic keyword.
 */
package com.daldatix.commands.parsing.awk

import com.daldatix.commands.parsing.awk.extension.DaldatixVarsJawkExtension

/**
 * Case-class equality compares only the identifier, since keyword is not a constructor field.
 */
final case class DynamicVariableKey(val identifier: String) extends OneIdentifierVariableKey {
	override protected val keyword: String = DaldatixVarsJawkExtension.KEYWORD_DYNAMIC
}
