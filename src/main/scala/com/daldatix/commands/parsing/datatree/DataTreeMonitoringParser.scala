/*
 * Builds monitoring metrics from raw input: the node parser turns it into a tree, then, for each
 * metric definition, the rows parser extracts rows from that tree and they become double or
 * complex metrics, depending on the definition's value kind. Definitions whose rows or metrics
 * fail are dropped rather than failing the whole parse. The dynamic variables parser then reads
 * the same tree. The parse fails only when nothing usable was produced.
 */
package com.daldatix.commands.parsing.datatree

import com.daldatix.apidata.metrics.{ComplexMetric, DoubleMetric, Metric}
import com.daldatix.commands.dsl.parsing.datatree.core.DataTreeMetricDefinition._
import com.daldatix.commands.dsl.parsing.datatree.core.DataTreeMetricDefinition
import com.daldatix.commands.parsing.{MonitoringParser, MonitoringParserResult}
import com.daldatix.utils.common.TryHelper._
import com.daldatix.utils.common.json.JsValueOrdering
import spray.json._

import scala.util.{Failure, Success, Try}

/**
 * Parses a [[MonitoringParserResult]] from raw input.
 *
 * @param nodeParser         [[NodeParser]] used to parse the raw input into a tree.
 * @param rowsParser         [[RowsParser]] used to extract rows out of the tree.
 * @param metricDefinitions  Set of [[DataTreeMetricDefinition]] corresponding to the monitoring command
 *                           using this parser.
 * @param dynamicVariablesParser [[DataTreeDynamicVariablesParser]] of the current command.
 * @param isNoMetricsAllowed If no metrics at all should not result in a failure.
 * @tparam Raw  The type of raw input.
 * @tparam Node The type of tree node.
 */
class DataTreeMonitoringParser[Raw, Node](nodeParser: NodeParser[Raw, Node], rowsParser: RowsParser[Node],
                                          metricDefinitions: Set[DataTreeMetricDefinition[Node]], dynamicVariablesParser: DataTreeDynamicVariablesParser[Node], isNoMetricsAllowed: Boolean) extends MonitoringParser[Raw] {

  /**
   * @inheritdoc
   */
  override def parse(rawNode: Raw, time: Long, dynamicVariables: Map[String, String]): Try[MonitoringParserResult] =
    for {
      rootNode <- nodeParser.parse(rawNode)
      result <- parseTree(rootNode, time, dynamicVariables)
    } yield result

  /**
   * @inheritdoc
   */
  override def parsedVariablesKeys: Set[String] = dynamicVariablesParser.parsedVariablesKeys

  private def parseTree(rootNode: Node, time: Long, dynamicVariables: Map[String, String]): Try[MonitoringParserResult] = {
    def toParserResult(metrics: Set[Metric], vars: Map[String, Set[String]]): Try[MonitoringParserResult] = {
      // With isNoMetricsAllowed false, zero metrics and zero variables give a Failure; any metric
      // or any variable is enough for a Success.
      if (metrics.nonEmpty || isNoMetricsAllowed || vars.nonEmpty) {
        Success(MonitoringParserResult(metrics, vars))
      } else {
        Failure(new Exception(s"No metrics nor dynamic variables were parsed from the tree: $rootNode"))
      }
    }

    // One attempt per definition, each with that definition's own root context and transformation
    // map, all sharing the same tree, time and dynamic variables.
    val metricsAttempts = for {
      definition <- metricDefinitions
    } yield {
      rowsParser.parse(rootNode, definition.rootContext, definition.transformationMap, dynamicVariables, time)
        .flatMap(toMetrics(rootNode, definition, _, time))
    }

    // Only successful definitions are kept, so one malformed definition does not discard metrics
    // from the others; the per-definition sets are then merged by flatten.
    metricsAttempts.filter(_.isSuccess)
      .flattenAttempts
      .flatMap(metrics =>
        dynamicVariablesParser.parse(rootNode, time, dynamicVariables)
          .flatMap(vars => toParserResult(metrics.flatten, vars)))
  }

  private def toMetrics(rootNode: Node, definition: DataTreeMetricDefinition[Node], rows: RowSet,
                        time: Long): Try[Set[Metric]] = {
    // A complex definition's isArray flag picks between one metric per row and one metric per tag
    // group.
    definition.valueDefinition match {
      case DoubleDefinition => toDoubleMetrics(rows, time)
      case ComplexDefinition(isArray) =>
        if (!isArray) {
          toNonArrayComplexMetrics(rows, time)
        } else {
          toArrayComplexMetrics(rows, time)
        }
    }
  }

  private def toDoubleMetrics(rows: RowSet, time: Long): Try[Set[Metric]] = {
    def toMetric(row: Row): Try[Metric] = {
      val tags = toTags(row)
      row.get(DoubleValueKey) match {
        case None =>
          Failure(new Exception(s"Couldn't find double value in row: $row"))
        case Some(value) =>
          // Throwing inside recover yields a Failure whose message names the value and row; other
          // exceptions pass through unchanged.
          Try(DoubleMetric(tags, value.toDouble, time)).recover {
            case _: NumberFormatException => throw new Exception(s"Couldn't parse value ('$value') to double in row: $row")
          }
      }
    }

    rows.map(toMetric(_)).flattenAttempts
  }

  private def toNonArrayComplexMetrics(rows: RowSet, time: Long): Try[Set[Metric]] = {
    def toMetric(row: Row): Try[ComplexMetric] = {
      val tags = toTags(row)
      extractComplexValue(row).map(ComplexMetric(tags, _, time))
    }

    rows.map(toMetric(_)).flattenAttempts.map(_.toSet)
  }

  /**
   * Rows sharing identical tags are merged into one metric. For example, two rows tagged {a -> 1}
   * and one tagged {a -> 2} give two metrics, holding arrays of two and one objects.
   */
  private def toArrayComplexMetrics(rows: RowSet, time: Long): Try[Set[Metric]] = {
    val metricAttempts = for {
      (tags, arrayRows) <- rows.groupBy(toTags)
    } yield {
      arrayRows.map(extractComplexValue).flattenAttempts
        .map(values => ComplexMetric(tags, JsArray(values.toVector.sorted(JsValueOrdering)), time))
    }

    metricAttempts.flattenAttempts.map(_.toSet)
  }

  private def extractComplexValue(row: Row): Try[JsObject] = {
    // Every ComplexValueKey entry becomes a JSON string field, so numeric-looking values stay
    // strings.
    val complexValue = row.collect { case (ComplexValueKey(key), value) => key -> JsString(value) }
    if (complexValue.isEmpty) {
      Failure(new Exception(s"Couldn't find any complex value in row: $row"))
    } else {
      Success(JsObject(complexValue))
    }
  }

  /**
   * Only keys matched by the TagKey extractor become tags; value keys are ignored, so rows with
   * equal tags group together.
   */
  private def toTags(row: Row): Map[String, String] =
    row.collect { case (TagKey(key), value) => key -> value }
}
