package com.daldatix.commands.parsing.awk.extension

import com.daldatix.commands.parsing.awk.DaldatixAwkSettings
import com.typesafe.scalalogging.StrictLogging
import org.jawk.ext.JawkExtension
import org.jawk.jrt.{JRT, VariableManager}
import org.jawk.util.AwkSettings

abstract class DaldatixJawkExtension extends JawkExtension with StrictLogging {
	
	private var daldatixSettings: Option[DaldatixAwkSettings] = _
	
	override def init(vm: VariableManager, jrt: JRT, settings: AwkSettings): Unit = {
		// Settings of any other type disable every keyword. Invoke then does nothing and returns
		// null.
		daldatixSettings = settings match {
			case s: DaldatixAwkSettings => Some(s)
			case _ => None
		}
	}
	
	/**
	 * A None result from the typed invoke is returned to Jawk as null.
	 */
	override def invoke(keyword: String, args: Array[AnyRef]): AnyRef = daldatixSettings.flatMap(invoke(keyword, args, _)).getOrElse(null)
	
	/**
	 * The varargs overload lets callers pass the arguments without building an array.
	 */
	def invoke(keyword: String, args: AnyRef*): AnyRef = invoke(keyword, args.toArray)
	
	/**
	  * Responsible to handle and invoke all supported functions.
	  *
	  * @param keyword  The name of the function to invoke
	  * @param args     A list of arguments
	  * @param settings The Daldatix settings of the running AWK script
	  * @return The result of the extension function invocation.
	  */
	protected def invoke(keyword: String, args: Array[AnyRef], settings: DaldatixAwkSettings): Option[AnyRef]
}

object DaldatixJawkExtension {
	
	@throws[IllegalArgumentException]
	private[extension] def throwUnsupportedKeyword(keyword: String) = throw new IllegalArgumentException(s"Extension doesn't support the keyword: $keyword")
}
