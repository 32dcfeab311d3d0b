/*
 * Compiles a whole monitoring YAML into a CompiledDataTreeMonitoringDsl. It takes the metric
 * entries from either the `_metrics` or the `_optional_metrics` section, and each entry goes
 * separately through DataTreeMetricDefinitionCompiler. It then compiles the dynamic variables from
 * the same YAML. It fails if it finds neither metrics nor dynamic variables.
 */
package com.daldatix.commands.dsl.parsing.datatree.core

import com.daldatix.commands.dsl.parsing.datatree.core.DataTreeMonitoringDslCompiler.MetricsYaml
import com.daldatix.utils.common.TryHelper._
import com.daldatix.utils.common.yaml.YamlHelper._
import net.jcazevedo.moultingyaml._

import scala.util.{Failure, Success, Try}

/**
  * Parses an entire monitoring YAML
  */
class DataTreeMonitoringDslCompiler[Node](metricDefinitionCompiler: DataTreeMetricDefinitionCompiler[Node],
                                          dynamicVariablesCompiler: DataTreeDynamicVariablesDefinitionCompiler[Node]) {

  /**
   * Each step runs only if the one before it succeeded. The flag saying whether the metrics came
   * from the optional section reaches the result as isNoMetricsAllowed.
   */
  def compile(commandName: String, yaml: YamlValue, vars: Map[String, String], precedingDynamicVariables: Set[String]): Try[CompiledDataTreeMonitoringDsl[Node]] = {
    for (
      nodes <- extractYamlNodes(yaml);
      metricDefinitions <- compileDefinitions(commandName, nodes.metricsSet, vars, precedingDynamicVariables);
      dynamicVariablesDefinition <- dynamicVariablesCompiler.compile(commandName, yaml, vars, precedingDynamicVariables);
      result <- compile(metricDefinitions, dynamicVariablesDefinition, nodes.isOptional)
    ) yield result
  }

  private def extractYamlNodes(yaml: YamlValue): Try[MetricsYaml] = {
    // A missing section yields an empty set rather than a failure, so a caller can tell "absent"
    // from "present but empty". The second case is rejected by validate.
    def extractMetricsSection(metricsKeyword: String): Try[Set[YamlValue]] = {
      def validate(nodes: Set[YamlValue]) =
        if (nodes.isEmpty) Failure(new Exception(s"No nodes were found under '$metricsKeyword' section")) else Success(nodes)

      getYamlValue(yaml, metricsKeyword) match {
        case None => Success(Set())
        // Turning the entries into a set collapses identical entries into one. For the object form
        // only the values are kept and the keys are dropped.
        case Some(YamlArray(nodes)) => validate(nodes.toSet)
        case Some(YamlObject(nodes)) => validate(nodes.values.toSet)
        case Some(other) => Failure(new Exception(s"'$metricsKeyword' section is not in key/value format nor in array format: ${other.prettyPrint}"))
      }
    }

    val metricsYaml = extractMetricsSection(DataTreeMonitoringDslCompiler.KEYWORD_METRICS)
    val optionalMetricsYaml = extractMetricsSection(DataTreeMonitoringDslCompiler.KEYWORD_OPTIONAL_METRICS)
    // The case order matters. If both sections are missing, the first case matches and gives an
    // empty set marked optional. The last compile step then rejects that unless dynamic variables
    // exist. If both sections have entries, compilation fails. Any failure from reading either
    // section is passed on.
    Seq(metricsYaml, optionalMetricsYaml).flattenAttempts match {
      case Success(Seq(metrics, optionalMetrics)) if metrics.isEmpty => Success(MetricsYaml(optionalMetrics, isOptional = true))
      case Success(Seq(metrics, optionalMetrics)) if optionalMetrics.isEmpty => Success(MetricsYaml(metrics, isOptional = false))
      case Success(Seq(_, _)) => Failure(new Exception(s"Parser must have only one of '${DataTreeMonitoringDslCompiler.KEYWORD_METRICS}' or '${DataTreeMonitoringDslCompiler.KEYWORD_OPTIONAL_METRICS}' sections"))
      case Failure(exception) => Failure(exception)
    }
  }

  private def compileDefinitions(commandName: String, nodes: Set[YamlValue], vars: Map[String, String], precedingDynamicVariables: Set[String]): Try[Set[DataTreeMetricDefinition[Node]]] = {
    // Every entry is compiled on its own with the same vars and preceding dynamic variables, and
    // any failed entry fails the whole set.
    val definitionAttempts = nodes.map(metricDefinitionCompiler.compile(commandName, _, vars, precedingDynamicVariables))
    for (definitions <- definitionAttempts.flattenAttempts) yield definitions
  }

  private def compile(metricDefinitions: Set[DataTreeMetricDefinition[Node]], dynamicVariablesDefinition: Option[DataTreeDynamicVariablesDefinition[Node]], isNoMetricsAllowed: Boolean): Try[CompiledDataTreeMonitoringDsl[Node]] = {
    // For example, a YAML with no metrics section and no dynamic variables ends here with a
    // failure.
    if (metricDefinitions.isEmpty && dynamicVariablesDefinition.isEmpty) Failure(new Exception(s"No metrics nor dynamic variables were defined"))
    else Success(CompiledDataTreeMonitoringDsl(metricDefinitions, dynamicVariablesDefinition, isNoMetricsAllowed))
  }
}

object DataTreeMonitoringDslCompiler {

  /**
   * Holds the metric entries taken from whichever section was present. isOptional is true when
   * they came from `_optional_metrics`.
   */
  private case class MetricsYaml(metricsSet: Set[YamlValue], isOptional: Boolean)

  private[core] val KEYWORD_METRICS = "_metrics"
  private[core] val KEYWORD_OPTIONAL_METRICS = "_optional_metrics"

}
