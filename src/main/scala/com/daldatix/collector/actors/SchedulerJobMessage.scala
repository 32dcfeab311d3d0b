package com.daldatix.collector.actors

/**
 * Sealed, so every subtype must be declared in this file, letting matches be checked for
 * exhaustiveness.
 */
sealed trait SchedulerJobMessage
