/*
 * Tags count as a success only if at least one key lies outside GlobalVariablesNames.AllTagsNames;
 * an empty map, or one holding only those names, yields InterrogationFailure.
 */
package com.daldatix.collector.actors.interrogation

import com.daldatix.collector.CollectorFailure
import com.daldatix.commands.GlobalVariablesNames

object BasicInterrogation extends InterrogationStrategy {
	def isSuccess(tags: Map[String, String]): InterrogationDeterminer =
		if ((tags.keySet -- GlobalVariablesNames.AllTagsNames).nonEmpty)
			InterrogationSuccess
		else
			InterrogationFailure(new CollectorFailure("Can't find any tags for device."))
}
