/*
 * Successful interrogation outcome, a singleton because it carries no data.
 */
package com.daldatix.collector.actors.interrogation

case object InterrogationSuccess extends InterrogationDeterminer
