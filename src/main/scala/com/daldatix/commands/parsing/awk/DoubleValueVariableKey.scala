/*
 * Singleton variable key that uses the extension's double keyword and no identifiers.
 */
package com.daldatix.commands.parsing.awk

import com.daldatix.commands.parsing.awk.extension.DaldatixVarsJawkExtension

object DoubleValueVariableKey extends DaldatixAwkVariableKey {
	override protected val keyword: String = DaldatixVarsJawkExtension.KEYWORD_DOUBLE

	/**
	 * Empty, so this key is the keyword alone.
	 */
	override protected val identifiers: Seq[String] = Seq()
}
