/*
 * Message driving the hello loop; collectorId must equal the app id to be handled.
 */
package com.daldatix.collector

case class SayHello(collectorId: String, counter: Int)
