/*
 * Runs the collector awk program once per row, with each row entry bound as an awk variable, and
 * returns the trimmed output as the row's transformed value.
 */
package com.daldatix.commands.parsing.datatree.transformer

import com.daldatix.commands.parsing.awk.CollectorAwkRunner
import com.daldatix.commands.parsing.datatree._

import scala.util.Try

case class AwkTransformOperator(runner: CollectorAwkRunner) extends DataTreeRowTransformOperator {

	override def eval(row:Row, time:Long):Try[String] = {

		val awkVariables = row map { case (key, value) => key.toAwkVariable -> value}

		// A single space is the input text, and a runner failure passes through as a failed Try.
		runner.run(" ", awkVariables, time).map(_.raw.trim)
	}

}
