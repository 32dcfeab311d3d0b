/*
 * Lets awk scripts read host-supplied variables through the functions dynamic, double, complex,
 * tag and temp. When arguments are validated, the call's arity is checked and the variable it
 * names must be in the constructor's set of available keys. At run time invoke builds the same key
 * and looks it up in the settings' variables. Both steps share toVariableKey, so validation and
 * lookup agree on the key.
 */
package com.daldatix.commands.parsing.awk.extension

import com.daldatix.commands.parsing.awk._
import org.jawk.ext.JawkExtension
import org.jawk.jrt.IllegalAwkArgumentException

object DaldatixVarsJawkExtension {
	val KEYWORD_DYNAMIC = "dynamic"
	val KEYWORD_DOUBLE = "double"
	val KEYWORD_COMPLEX = "complex"
	val KEYWORD_TAG = "tag"
	val KEYWORD_TEMP = "temp"
}

/**
 * Jawk extension for fetching variable values.
 */
class DaldatixVarsJawkExtension(availableVariables: Set[DaldatixAwkVariableKey]) extends DaldatixJawkExtension {

	import DaldatixVarsJawkExtension._

	/**
	 * With an empty set, every recognised call fails validation as unavailable.
	 */
	def this() = this(Set())

	override def getExtensionName(): String = "Daldatix Variables"

	override def extensionKeywords(): Array[String] = Array(
		KEYWORD_DYNAMIC,
		KEYWORD_DOUBLE,
		KEYWORD_COMPLEX,
		KEYWORD_TAG,
		KEYWORD_TEMP)

	override def getAssocArrayParameterPositions(extensionKeyword: String, numArgs: Int): Array[Int] = Array.empty[Int]

	override def validateArguments(keyword: String, args: Array[AnyRef]) {
		keyword match {
			case KEYWORD_DOUBLE => {
				JawkExtension.checkNumArgs(keyword, args, 0)
			}
			case KEYWORD_DYNAMIC | KEYWORD_COMPLEX | KEYWORD_TAG | KEYWORD_TEMP => {
				JawkExtension.checkNumArgs(keyword, args, 1)
				// toVariableKey casts this argument to String, so anything else is rejected here
				// first.
				if(!args(0).isInstanceOf[String])
					throw new IllegalAwkArgumentException(s"$keyword(name) expects $$name to be a string literal")
			}
			case _ => DaldatixJawkExtension.throwUnsupportedKeyword(keyword)
		}

		// Assert that the requested variable is on the list of available variables.
		val key = toVariableKey(keyword, args)
		// Example: tag("x") passes only if TagVariableKey("x") was in the constructor's set.
		if(!availableVariables.contains(key))
			throw new IllegalAwkArgumentException(s"Variable ${key.toAwkString} is not available")
	}

	override protected def invoke(keyword: String, args: Array[AnyRef], settings: DaldatixAwkSettings): Option[AnyRef] = {
		// Wraps the looked-up value in Some, so each call yields a result.
		Some(settings.variables(toVariableKey(keyword, args)))
	}

	private def toVariableKey(keyword: String, args: Array[AnyRef]): DaldatixAwkVariableKey = {
		// double takes no argument, so args is empty and the identifier is null.
		val identifier = args.headOption.map(_.asInstanceOf[String]).getOrElse(null)
		keyword match {
			case KEYWORD_DOUBLE => DoubleValueVariableKey
			case KEYWORD_DYNAMIC => DynamicVariableKey(identifier)
			case KEYWORD_COMPLEX => ComplexValueVariableKey(identifier)
			case KEYWORD_TAG => TagVariableKey(identifier)
			case KEYWORD_TEMP => TemporaryVariableKey(identifier)
			case _ => DaldatixJawkExtension.throwUnsupportedKeyword(keyword)
		}
	}
}
