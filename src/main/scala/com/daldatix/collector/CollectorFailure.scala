package com.daldatix.collector

/**
 * A failure found by the collector itself (as opposed to one thrown by a library).
 */
class CollectorFailure(message: String, cause: Throwable = null) extends Exception(message, cause)
