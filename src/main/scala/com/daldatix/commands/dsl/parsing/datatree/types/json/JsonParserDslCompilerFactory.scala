/*
 * Builds, on each create call, a compiler for the JSON data-tree DSL, typed with String as its
 * first parameter and Any as its node type. One JsonChildExtractor is shared by the count and
 * value walk operators and by the DataTreeWalker inside RowsParser. One context compiler and one
 * transformation compiler are shared by the metric, dynamic-variable and interrogation compilers.
 */
package com.daldatix.commands.dsl.parsing.datatree.types.json

import com.daldatix.commands.dsl.parsing.awk.DaldatixAwkCompilerFactory
import com.daldatix.commands.dsl.parsing.datatree._
import com.daldatix.commands.dsl.parsing.datatree.core._
import com.daldatix.commands.dsl.parsing.datatree.transformer.{AwkTransformOperatorCompiler, DataTreeRowTransformationMapDslCompiler}
import com.daldatix.commands.parsing.datatree.transformer.DataTreeRowTransformer
import com.daldatix.commands.parsing.datatree.types.json.JsonChildExtractor
import com.daldatix.commands.parsing.datatree.RowsParser
import com.daldatix.commands.parsing.datatree.walk.DataTreeWalker
import com.daldatix.utils.common.yaml.YamlParser

class JsonParserDslCompilerFactory {
  def create(): DataTreeParserDslCompiler[String, Any] = {
    val childExtractor = new JsonChildExtractor()

    // Each operator compiler is registered under its own KEYWORD; ConstantWalkOperatorDslCompiler
    // is the only one here that takes no child extractor.
    val walkOperatorCompiler = new KeyValueWalkOperatorDslCompiler[Any](Map(
      ConstantWalkOperatorDslCompiler.KEYWORD -> new ConstantWalkOperatorDslCompiler[Any],
      JsonCountOperatorDslCompiler.KEYWORD -> new JsonCountOperatorDslCompiler(childExtractor),
      JsonValueOperatorDslCompiler.KEYWORD -> new JsonValueOperatorDslCompiler(childExtractor)))

    val contextCompiler = new NodeContextDslCompiler(walkOperatorCompiler)

    // Transformations are compiled through the awk compiler returned by
    // DaldatixAwkCompilerFactory.create().
    val transformationCompiler = new DataTreeRowTransformationMapDslCompiler(new AwkTransformOperatorCompiler(DaldatixAwkCompilerFactory.create()))

    // Built before the monitoring and interrogation compilers because both take it as an argument.
    val dynamicVariablesCompiler = new DataTreeDynamicVariablesDefinitionCompiler(contextCompiler, transformationCompiler)

    new DataTreeParserDslCompiler[String, Any](
      new YamlParser(),
      new DataTreeDslVariablesCompiler(),
      new DataTreeMonitoringDslCompiler[Any](new DataTreeMetricDefinitionCompiler[Any](contextCompiler, transformationCompiler), dynamicVariablesCompiler),
      new DataTreeInterrogationDslCompiler[Any](contextCompiler, transformationCompiler, dynamicVariablesCompiler),
      new JsonNodeParserDslCompiler(new LineOmitterDslCompiler()),
      new RowsParser(new DataTreeWalker(childExtractor), new DataTreeRowTransformer))
  }
}
