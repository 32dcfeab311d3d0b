/*
 * Turns interrogation command results into an InterrogationReportCard: success and failure fix the
 * successful flag and hand everything to build, which converts each command result into one report
 * card entry.
 */
package com.daldatix.collector.actors.interrogation

import com.daldatix.apidata.collector.InterrogationReportCard.{ InterrogationReportCardFailure, InterrogationReportCardSuccess }
import com.daldatix.apidata.collector.{ DeviceNotifications, InterrogationReportCard }
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.actors.Interrogator.InterrogationCommandSuccess
import com.daldatix.commands.CommandFailure

/**
 * A utility that builds InterrogationReportCards, enforcing constraints between parameters for each type of InterrogationReportCard
 */
object ReportCardBuilder {
	/**
	 * A successful card always records that a connection was established and passes the
	 * notification through unchanged.
	 */
	def success(
		device: DeviceInfo,
		successes: Seq[InterrogationCommandSuccess],
		failures: Seq[CommandFailure],
		notification: Option[DeviceNotifications.DeviceNotification]
	): InterrogationReportCard = {
		build(device, true, successes, failures, notification, true)
	}

	/**
	 * Failure cards never carry a notification, and the caller states whether any connection was
	 * made.
	 */
	def failure(
		device: DeviceInfo,
		wasAnyConnectionEstablished: Boolean,
		successes: Seq[InterrogationCommandSuccess],
		failures: Seq[CommandFailure]
	): InterrogationReportCard = {
		build(device, wasAnyConnectionEstablished, successes, failures, None, false)
	}

	private def build(
		device: DeviceInfo,
		wasAnyConnectionEstablished: Boolean,
		successes: Seq[InterrogationCommandSuccess],
		failures: Seq[CommandFailure],
		notification: Option[DeviceNotifications.DeviceNotification],
		successful: Boolean): InterrogationReportCard = {

		// Converting to sets collapses duplicates, so two successes with equal tags become a
		// single entry.
		val reportCardSuccesses = successes.map(x => InterrogationReportCardSuccess(x.tags)).toSet
		val reportCardFailures = failures.map(x => InterrogationReportCardFailure(x.commandName, x.getMessage)).toSet

		// Successes and failures are merged into one set of entries, so the order of the inputs is
		// not kept.
		InterrogationReportCard(device, successful, wasAnyConnectionEstablished, reportCardSuccesses ++ reportCardFailures, notification)
	}
}
