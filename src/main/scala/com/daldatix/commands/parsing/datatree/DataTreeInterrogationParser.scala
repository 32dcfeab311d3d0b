package com.daldatix.commands.parsing.datatree

import com.daldatix.commands.dsl.parsing.datatree.core.DataTreeInterrogationDefinition
import com.daldatix.commands.parsing.datatree.walk.NodeContext
import com.daldatix.commands.parsing.{InterrogationParser, InterrogationParserResult}

import scala.util.{Failure, Success, Try}

/**
 * Parses an [[InterrogationParserResult]] from raw input.
 *
 * @param nodeParser       [[NodeParser]] used to parse the raw input into a tree.
 * @param rowsParser       [[RowsParser]] used to extract rows out of the tree.
 * @param definition       The tag interrogation definition (optional).
 * @param dynamicVariablesParser [[DataTreeDynamicVariablesParser]] of the current command.
 * @tparam Raw  The type of raw input.
 * @tparam Node The type of tree node.
 */
class DataTreeInterrogationParser[Raw, Node](nodeParser: NodeParser[Raw, Node], rowsParser: RowsParser[Node],
                                             definition: Option[DataTreeInterrogationDefinition[Node]], dynamicVariablesParser: DataTreeDynamicVariablesParser[Node])
  extends InterrogationParser[Raw] {

  /**
   * @inheritdoc
   */
  override def parse(rawNode: Raw, time: Long, dynamicVariables: Map[String, String]): Try[InterrogationParserResult] =
    // A failure to build the tree short-circuits here, so parseTree and the dynamic variable
    // parser never run.
    for {
      rootNode <- nodeParser.parse(rawNode)
      result <- parseTree(rootNode, time, dynamicVariables)
    } yield result

  /**
   * @inheritdoc
   */
  override def parsedVariablesKeys: Set[String] = dynamicVariablesParser.parsedVariablesKeys

  private def parseTree(rootNode: Node, time: Long, dynamicVariables: Map[String, String]): Try[InterrogationParserResult] = {
    def toInterrogationResult(tags: Map[String, String], vars: Map[String, Set[String]]): Try[InterrogationParserResult] = {
      // Fails only when both are empty, so a command with no definition still succeeds if it
      // yields dynamic variables.
      if (tags.isEmpty && vars.isEmpty) {
        Failure(new Exception(s"No tags nor dynamic variables were parsed from the tree: $rootNode"))
      } else {
        Success(InterrogationParserResult(tags, vars))
      }
    }

    // Without a definition the tag map is empty and the outcome depends only on the dynamic
    // variables.
    val failureOrTags: Try[Map[String, String]] = definition match {
      case Some(d) =>
        rowsParser.parse(rootNode, NodeContext(d.walkMap, Map()), d.transformationMap, dynamicVariables, time)
          .flatMap(collectTags(_, rootNode))
      case None => Success(Map())
    }

    // Dynamic variables are parsed only after tag parsing succeeds; a tag failure fails the whole
    // parse.
    failureOrTags.flatMap(tags =>
      dynamicVariablesParser.parse(rootNode, time, dynamicVariables)
        .flatMap(vars => toInterrogationResult(tags, vars))
    )
  }

  private def collectTags(rows: RowSet, rootNode: Node): Try[Map[String, String]] = {
    // Rows with no TagKey entries are dropped first, so untagged rows do not count toward the
    // one-row rule.
    val tagsSets = rows.map(_.collect { case (TagKey(tag), value) => tag -> value }).filter(_.nonEmpty)

    if (tagsSets.size > 1) {
      Failure(new Exception(s"More than one row containing tags. Rows: $rows, tree: $rootNode"))
    } else if (tagsSets.isEmpty) {
      Failure(new Exception(s"No rows containing tags were found. Rows: $rows, tree: $rootNode"))
    } else {
      // Size is exactly one here, so the fallback is never taken.
      Success(tagsSets.headOption.getOrElse(Map()))
    }
  }

}
