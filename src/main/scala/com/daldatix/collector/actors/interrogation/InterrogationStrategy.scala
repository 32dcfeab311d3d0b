package com.daldatix.collector.actors.interrogation

/**
 * Decides from a device's tags whether its interrogation succeeded.
 */
trait InterrogationStrategy {
	def isSuccess(tags: Map[String, String]): InterrogationDeterminer
}
