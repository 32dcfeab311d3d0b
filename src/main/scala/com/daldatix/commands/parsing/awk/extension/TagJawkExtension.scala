package com.daldatix.commands.parsing.awk.extension

import com.daldatix.commands.parsing.awk.DaldatixAwkSettings
import org.jawk.ext.JawkExtension

object TagJawkExtension {
	private[extension] val KEYWORD = "writeTag"
}

/**
 * Provides user-land jawk access to host-side tag storage.
 *
 * Upon every call, stores the tag under the given name in the output of the settings.
 */
class TagJawkExtension extends DaldatixJawkExtension {
	import TagJawkExtension._

	override def getExtensionName(): String = "Daldatix Tag"

	override def extensionKeywords(): Array[String] = Array(KEYWORD)

	override def getAssocArrayParameterPositions(extensionKeyword: String, numArgs: Int): Array[Int] = Array.empty[Int]

	override def validateArguments(keyword: String, args: Array[AnyRef]): Unit = {
		keyword match {
			// Exactly two arguments are required: the tag name, then its value.
			case KEYWORD => JawkExtension.checkNumArgs(keyword, args, 2)
			case _ => DaldatixJawkExtension.throwUnsupportedKeyword(keyword)
		}
	}

	/**
	 * Runs on every call, so repeated calls with the same name each reach put.
	 */
	override protected def invoke(keyword: String, args: Array[AnyRef], settings: DaldatixAwkSettings): Option[AnyRef] = {
		keyword match {
			case KEYWORD => {
				// Both arguments are converted with toString, so numeric values are stored as
				// their text form.
				val key = args(0).toString
				val value = args(1).toString
				settings.daldatixOutput.tags.put(key, value)

				// The function returns void.
				None
			}
			case _ => DaldatixJawkExtension.throwUnsupportedKeyword(keyword)
		}
	}
}
