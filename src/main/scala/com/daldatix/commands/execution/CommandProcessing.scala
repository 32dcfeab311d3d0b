package com.daldatix.commands.execution

import akka.actor.ActorRef
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.apidata.metrics.{ComplexMetric, DoubleMetric, Metric}
import com.daldatix.commands._
import com.daldatix.commands.parsing.{BackupParserResult, CollectorParserResult, InterrogationParserResult, MonitoringParserResult}
import com.daldatix.utils.common.StringHelper
import com.daldatix.utils.common.TryHelper.TraversableOfAttemptsHelper
import com.daldatix.utils.common.logging.DeviceLogging
import spray.json.JsNull

import scala.util.{Success, Try}

trait CommandProcessing {
	this: DeviceLogging ⇒

	def getResults(device: DeviceInfo, command: CollectorCommand, stepsResults: Seq[Try[CollectorParserResult]], commandStepsSize: List[Long],
	               startTime: Long = System.currentTimeMillis()): CollectionCommandResultMessage = {
		// first we must check we have no failures
		stepsResults.flattenAttempts match {
			case scala.util.Success(results) ⇒
				val executionResult = command match {
					case c: CollectorInterrogationCommand ⇒
						// the tags are returned in the main result
						val tagsSets = results.collect {
							case ir: InterrogationParserResult ⇒
								ir.tags
						}
						// Tag maps are merged in step order, so on a duplicate key the value from
						// the later step wins; no interrogation results give an empty map.
						val combinedTags = tagsSets.foldLeft[Map[String, String]](Map.empty) { (aggregateMap, currentMap) ⇒
							aggregateMap ++ currentMap
						}
						deviceLog(device).info("Command:= '{}' ran as interrogation and returned Tags:= {}.", c.meta.name, combinedTags)
						InterrogationCommandExecutionResult(combinedTags, commandStepsSize.sum)
					case c: CollectorMonitoringCommand ⇒
						// metrics are returned in the main result
						val metrics = results.collect {
							case mr: MonitoringParserResult ⇒
								mr.metrics
						}.flatten

						// extract metrics with no actual value - hopefully empty
						val (validMetrics, invalidMetrics) = metrics.partition(MetricFilter.hasRealValue)
						if (!invalidMetrics.isEmpty)
							deviceLog(device).error("Command '{}' yielded {} non-real value metrics", c.meta.name, invalidMetrics.size)

						// metric count per "im.name" tag, e.g. "name (n)"
						val metricCounts = validMetrics.groupBy(_.tags.get("im.name")).map(t ⇒ s"${t._1.getOrElse("")} (${t._2.size})").mkString(", ")
						deviceLog(device).info("Command {} ran as monitoring and returned {} metrics: {}", c.meta.name, validMetrics.size, metricCounts)
						// Converting to a Set collapses equal metrics, so the stored count can be
						// lower than the logged one.
						MonitoringCommandExecutionResult(validMetrics.toSet, commandStepsSize.sum, startTime, System.currentTimeMillis())
					case c: CollectorBackupCommand ⇒
						// contents are returned in the main result
						val contentSet = results.collect {
							case br: BackupParserResult[_] ⇒
								br.data
						}
						deviceLog(device).info("Command {} ran as backup and returned with {} items", c.meta.name, contentSet.size)
						BackupCommandExecutionResult(contentSet, commandStepsSize.sum)
				}

				CollectionCommandSuccess(device, command, executionResult)
			case scala.util.Failure(reason) ⇒ CollectionCommandFailure(device, command, new CommandFailure(command.meta.name, reason))
		}
	}

	def resolveParserResult(result: CollectorParserResult, variables: Map[String, String]): Try[CollectorParserResult] = {
		// monitoring is currently the only one with variable support
		result match {
			case MonitoringParserResult(metrics, dynamicVariables) ⇒
				metrics.map { metric ⇒
					// we need to iterate over all the tags, check for variables and replace them
					val t = for ((k, v) ← metric.tags) yield {
						StringHelper.format(v, variables).map((k, _))
					}
					// A failure formatting any single tag fails the whole metric, and through the
					// outer flattenAttempts the whole parser result.
					t.flattenAttempts.map(_.toMap).map(metric.withTags)
				}.flattenAttempts.map(MonitoringParserResult(_, dynamicVariables)) // we need to return a new instance of MonitoringParserResult with the same dynamic variables, but the new metrics
			case x ⇒ Success(x)
		}
	}

}

object CommandProcessing {

	case class CollectorCommandStepWithVariables[A](step: CollectorCommandStep[A], variables: Map[String, String] = Map.empty)

	case class CommandSteps(
			stepsToExecute: List[CollectorCommandStepWithVariables[_]],
			stepsResults: List[Try[CollectorParserResult]],
			dynamicVariables: Map[String, Set[String]],
			resultConsumer: ActorRef,
			time: Long,
			command: CollectorCommand)

}

object MetricFilter {
	/**
	 * Verifies the given metric has a non-null, non-NaN, non-infinite value.
	 * @return True if metric value is valid, false otherwise.
	 */
	def hasRealValue(metric: Metric): Boolean = metric match {
		case m: DoubleMetric  ⇒ isRealDoubleNumber(m)
		case j: ComplexMetric ⇒ isNonNullJsObject(j)
		// Any metric type other than DoubleMetric or ComplexMetric counts as invalid and is
		// dropped from the monitoring result.
		case _                ⇒ false
	}

	private def isRealDoubleNumber(x: DoubleMetric): Boolean = !x.value.isNaN && !x.value.isInfinite
	/**
	 * Both a Scala null and a JSON null are rejected.
	 */
	private def isNonNullJsObject(x: ComplexMetric): Boolean = x.value != null && x.value != JsNull
}
