/*
 * Models a monitoring command as its metadata plus a sequence of monitoring steps.
 */
package com.daldatix.commands

case class CollectorMonitoringCommand(meta: CollectorMonitoringCommandMetadata, steps: Seq[CollectorMonitoringCommandStep[_]]) extends CollectorCommand
