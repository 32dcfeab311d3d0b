package com.daldatix.commands.parsing.awk.extension

import com.daldatix.commands.parsing.awk.DaldatixAwkSettings
import DynamicVariableJawkExtension._
import org.jawk.ext.JawkExtension

import scala.collection.mutable

/**
  * Implements the 'writeDynamicVariable' function that can be invoked from AWK scripts and save the information into
  * the output model.
  */
class DynamicVariableJawkExtension(outputVariableKeys: mutable.Set[String]) extends DaldatixJawkExtension {
	
	/**
	 * With this constructor the recorded keys go into a set no caller holds.
	 */
	def this() = this(mutable.Set.empty)
	
	/**
	  * Name of the extension for logging purposes
	  */
	override def getExtensionName(): String = "Daldatix Dynamic Variable"
	
	/**
	  * Returns all keywords that are supported by the extension.
	  */
	override def extensionKeywords(): Array[String] = Array(KEYWORD)
	
	/**
	  * Indicates which parameters inside the keyword are associative arrays. Since there is none, an empty array is
	  * always returned.
	  */
	override def getAssocArrayParameterPositions(extensionKeyword: String, numArgs: Int): Array[Int] = Array.empty[Int]
	
	/**
	  * Validates the provided arguments.
	  */
	override def validateArguments(keyword: String, args: Array[AnyRef]): Unit = {
		if (keyword == KEYWORD) {
			JawkExtension.checkNumArgs(keyword, args, 2)
			
			val key = args(0).toString
			
			// The key is recorded during validation, separately from the values collected in
			// invoke.
			outputVariableKeys.add(key)
		} else {
			DaldatixJawkExtension.throwUnsupportedKeyword(keyword)
		}
	}
	
	/**
	  * Responsible to handle and invoke all supported functions.
	  *
	  * @param keyword The name of the function to invoke
	  * @param args    A list of arguments
	  * @return The result of the extension function invocation.
	  */
	override protected def invoke(keyword: String, args: Array[AnyRef], settings: DaldatixAwkSettings): Option[AnyRef] = {
		if (keyword == KEYWORD) {
			val key = args(0).toString
			val value = args(1).toString
			
			// Values for a key form a set: repeated writes of the same value keep one entry, while
			// distinct values all accumulate.
			val values = settings.daldatixOutput.dynamicVariables.getOrElseUpdate(key, mutable.Set.empty)
			values.add(value)
			
			None
		} else {
			DaldatixJawkExtension.throwUnsupportedKeyword(keyword)
		}
	}
}

object DynamicVariableJawkExtension {
	private[extension] val KEYWORD = "writeDynamicVariable"
}
