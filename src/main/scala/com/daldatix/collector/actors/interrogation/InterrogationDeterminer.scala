package com.daldatix.collector.actors.interrogation

/**
 * Interface (ish) that tells whether a device is close enough already in order
 * to allow interrogation to proceed
 */
trait InterrogationDeterminer {

}
