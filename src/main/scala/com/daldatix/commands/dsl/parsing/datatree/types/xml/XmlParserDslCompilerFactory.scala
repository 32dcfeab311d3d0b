/*
 * Builds, on each create call, a compiler for the XML data-tree DSL over XmlW3cNode trees, wired
 * the same way as the JSON factory but with a different extractor and operator set. One
 * XmlChildExtractor feeds every walk operator except the constant one, and also feeds the
 * DataTreeWalker in RowsParser. The node context compiler resolves walk operators by keyword. The
 * node context compiler and the transformation compiler are both handed to the metric,
 * dynamic-variable and interrogation compilers.
 */
package com.daldatix.commands.dsl.parsing.datatree.types.xml

import com.daldatix.commands.dsl.parsing.awk.DaldatixAwkCompilerFactory
import com.daldatix.commands.dsl.parsing.datatree._
import com.daldatix.commands.dsl.parsing.datatree.core._
import com.daldatix.commands.dsl.parsing.datatree.transformer.{AwkTransformOperatorCompiler, DataTreeRowTransformationMapDslCompiler}
import com.daldatix.commands.parsing.datatree.RowsParser
import com.daldatix.commands.parsing.datatree.transformer.DataTreeRowTransformer
import com.daldatix.commands.parsing.datatree.types.xml.{XmlChildExtractor, XmlW3cNode}
import com.daldatix.commands.parsing.datatree.walk.DataTreeWalker
import com.daldatix.utils.common.yaml.YamlParser

class XmlParserDslCompilerFactory {
  def create(): DataTreeParserDslCompiler[String, XmlW3cNode] = {
    val childExtractor = new XmlChildExtractor()

    // Six keyword entries are registered: constant, text, attribute, count, name and sum, each
    // keyed by its compiler's KEYWORD.
    val walkOperatorCompiler = new KeyValueWalkOperatorDslCompiler[XmlW3cNode](Map(
      ConstantWalkOperatorDslCompiler.KEYWORD -> new ConstantWalkOperatorDslCompiler[XmlW3cNode],
      XmlTextOperatorDslCompiler.KEYWORD -> new XmlTextOperatorDslCompiler(childExtractor),
      XmlAttributeOperatorDslCompiler.KEYWORD -> new XmlAttributeOperatorDslCompiler(childExtractor),
      XmlCountOperatorDslCompiler.KEYWORD -> new XmlCountOperatorDslCompiler(childExtractor),
      XmlNameOpeartorDslCompiler.KEYWORD -> new XmlNameOpeartorDslCompiler(childExtractor),
      XmlSumOperatorDslCompiler.KEYWORD -> new XmlSumOperatorDslCompiler(childExtractor)))

    val contextCompiler = new NodeContextDslCompiler(walkOperatorCompiler)

    val transformationCompiler = new DataTreeRowTransformationMapDslCompiler(new AwkTransformOperatorCompiler(DaldatixAwkCompilerFactory.create()))

    val dynamicVariablesCompiler = new DataTreeDynamicVariablesDefinitionCompiler(contextCompiler, transformationCompiler)

    // XmlNodeParserDslCompiler and the XmlW3cNode type parameters are what set this result apart
    // from the JSON factory's.
    new DataTreeParserDslCompiler[String, XmlW3cNode](
      new YamlParser(),
      new DataTreeDslVariablesCompiler(),
      new DataTreeMonitoringDslCompiler[XmlW3cNode](new DataTreeMetricDefinitionCompiler[XmlW3cNode](contextCompiler, transformationCompiler), dynamicVariablesCompiler),
      new DataTreeInterrogationDslCompiler[XmlW3cNode](contextCompiler, transformationCompiler, dynamicVariablesCompiler),
      new XmlNodeParserDslCompiler(new LineOmitterDslCompiler()),
      new RowsParser(new DataTreeWalker(childExtractor), new DataTreeRowTransformer))
  }
}
