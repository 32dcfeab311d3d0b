/*
 * Failed interrogation outcome, carrying the Throwable that explains the failure.
 */
package com.daldatix.collector.actors.interrogation

case class InterrogationFailure(reason: Throwable) extends InterrogationDeterminer
