/*
 * Holds string keywords visible only within the datatree package, each beginning with an
 * underscore.
 */
package com.daldatix.commands.dsl.parsing

package object datatree {

	private[datatree] val KEYWORD_VALUE_DOUBLE = "_value.double"
	private[datatree] val KEYWORD_VALUE_COMPLEX = "_value.complex"
	private[datatree] val KEYWORD_TAGS = "_tags"
	private[datatree] val KEYWORD_DYNAMIC_VARIABLES = "_dynamic"

}
