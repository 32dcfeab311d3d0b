package com.daldatix.commands.parsing.awk

/**
 * A [[DaldatixAwkVariableKey]] describes a daldatix-specific variable type that can be used in daldatix AWK scripts.
 */
trait DaldatixAwkVariableKey {
    /**
     * Convert this [[DaldatixAwkVariableKey]] into an AWK string that uses daldatix-specific awk functions to
     * get the relevant variable.
     */
    def toAwkString: String = {
        // Each identifier is wrapped in double quotes and joined with commas, e.g. a, b becomes
        // "a", "b".
        val arguments = identifiers.map(arg => s""""$arg"""").mkString(", ")

        // With no identifiers this renders as keyword().
        s"$keyword($arguments)"
    }

    protected def keyword: String
    protected def identifiers: Seq[String]
}
