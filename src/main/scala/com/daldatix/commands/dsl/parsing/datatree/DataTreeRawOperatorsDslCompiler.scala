/*
 * Turns a YAML description of data tree operators into a RawOperatorsNode tree by collecting,
 * checking, then tightening. Each configured keyword section goes to its row key compiler, and the
 * resulting maps are merged into sets of YAML nodes per key. The "_groups" section is walked
 * recursively the same way, with group names formatted from the supplied variables. Only if no row
 * key occurs twice anywhere in the tree is each set reduced to its single node.
 */
package com.daldatix.commands.dsl.parsing.datatree

import com.daldatix.commands.dsl.parsing.datatree.DataTreeRawOperatorsDslCompiler.{KEYWORD_GROUP, LooseRawOperatorsNode}
import com.daldatix.commands.parsing.datatree.{ComplexValueKey, DoubleValueKey, DynamicVariableKey, RowKey, TagKey, TemporaryVariableKey}
import com.daldatix.utils.common.yaml.YamlHelper
import com.daldatix.utils.common.{StringHelper, TryHelper}
import net.jcazevedo.moultingyaml.{YamlObject, YamlString, YamlValue}

import scala.util.{Failure, Success, Try}

/**
  * Compiles raw data tree operators.
  */
class DataTreeRawOperatorsDslCompiler(keywordToRowKeyCompiler: Map[String, DataTreeRowKeyCompiler]) {
  import TryHelper._

  /**
   * The duplicate check must come first, since tightening keeps one node per key and would
   * silently drop the rest.
   */
  def compile(yaml: YamlValue, vars: Map[String, String]): Try[RawOperatorsNode] = {
    for {
      looseOperators <- compileOperatorsLoosely(yaml, vars)
      _ <- validateNoDuplications(looseOperators)
    } yield {
      tightenOperators(looseOperators)
    }
  }

  private def compileOperatorsLoosely(yaml: YamlValue, vars: Map[String, String]): Try[LooseRawOperatorsNode] = {
    for {
      topLevelOperators <- compileTopLevelOperators(yaml)
      nested <- compileNestedNodes(yaml, vars)
    } yield {
      LooseRawOperatorsNode(topLevelOperators, nested)
    }
  }

  private def compileTopLevelOperators(yaml: YamlValue): Try[Map[RowKey, Set[YamlValue]]] = {
    def compileNodes: Iterable[Try[Map[RowKey, YamlValue]]] = {
      keywordToRowKeyCompiler.map {
        case (keyword, rowKeyCompiler) =>
          YamlHelper.getYamlValue(yaml, keyword) match {
            case Some(node: YamlValue) =>
              rowKeyCompiler
                .compile(node)
                .recoverWith {
                  case e =>
                    // Names the keyword so the error shows which section held the bad entry.
                    Failure(new Exception(s"Failed to compile operators in '$keyword' section", e))
                }
            // A missing keyword section is not an error; it just contributes no keys.
            case None => Success(Map.empty[RowKey, YamlValue])
          }
      }
    }

    // Merges the per-keyword maps, collecting every node found for the same key
    def reduceMaps(keyToNodeMaps: Iterable[Map[RowKey, YamlValue]]): Map[RowKey, Set[YamlValue]] = {
      keyToNodeMaps.foldLeft(Map.empty: Map[RowKey, Set[YamlValue]]) {
        case (keyToNodes, keyToNode) =>
          keyToNodes ++ keyToNode.map {
            case (key, node) => key -> (keyToNodes.getOrElse(key, Set.empty) + node)
          }
      }
    }

    // The attempts are combined into one Try before merging, so one failing section fails this
    // whole level.
    compileNodes
      .flattenAttempts()
      .map(reduceMaps)
  }

  private def compileNestedNodes(yaml: YamlValue, vars: Map[String, String]): Try[Map[String, LooseRawOperatorsNode]] = {
    YamlHelper.getYamlValue(yaml, KEYWORD_GROUP) match {
      case Some(YamlObject(groupsYaml)) =>
        groupsYaml.map {
          // The same vars are passed down to deeper groups, and the name is formatted after its
          // contents compile.
          case (YamlString(groupPath), operatorsYaml) => {
            for {
              operators <- compileOperatorsLoosely(operatorsYaml, vars)
              formattedGroupPath <- StringHelper.format(groupPath, vars)
            } yield {
              (formattedGroupPath, operators)
            }
          }
          case x => Failure(new Exception(s"The following group doesn't have a string key: ${x._1} -> ${x._2}"))
        }.flattenAttempts().map(_.toMap)
      case None => Success(Map.empty)
      // Reached when "_groups" exists but is not a mapping, such as a list or scalar.
      case _ => Failure(new Exception(s"Groups section isn't in a key/value format"))
    }
  }

  private def validateNoDuplications(looseOperators: LooseRawOperatorsNode): Try[Unit] = {
    val keysCount = countKeysRecursively(looseOperators)
    // Example: tag key T at top level and again inside a group counts 1 + 1 = 2, so it is
    // reported; only one duplicate is named.
    val duplicateKeys = keysCount.filter(_._2 > 1).keys
    if (duplicateKeys.nonEmpty) Failure(new Exception(s"The key ${duplicateKeys.head} appears more than once"))
    else Success(())
  }

  private def countKeysRecursively(looseOperators: LooseRawOperatorsNode): Map[RowKey, Int] = {
    // A key's count at one level is the size of its node set, that is, how many distinct nodes the
    // sections gave it.
    val keyToCount = looseOperators.current.mapValues(_.size)
    val nestedKeyToCounts = looseOperators.nested.values.map(countKeysRecursively)

    nestedKeyToCounts.foldLeft(keyToCount) {
      case (totalCount, nextCount) =>
        totalCount ++ nextCount.map {
          case (key, count) => key -> (count + totalCount.getOrElse(key, 0))
        }
    }
  }

  /**
   * Taking head is sound only after validateNoDuplications leaves each set with one node;
   * view.force makes the lazy mapValues results strict.
   */
  private def tightenOperators(looseOperators: LooseRawOperatorsNode): RawOperatorsNode = {
    new RawOperatorsNode(
      current = looseOperators.current.mapValues(_.head).view.force,
      nested = looseOperators.nested.mapValues(tightenOperators).view.force)
  }
}

object DataTreeRawOperatorsDslCompiler {
  /**
    * Creates a fully configured compiler.
    */
  def apply(): DataTreeRawOperatorsDslCompiler = {
    new DataTreeRawOperatorsDslCompiler(Map(
      KEYWORD_VALUE_DOUBLE -> new SingleDataTreeRowKeyCompiler(DoubleValueKey),
      KEYWORD_VALUE_COMPLEX -> new MultipleDataTreeRowKeyCompiler(ComplexValueKey),
      KEYWORD_TAGS -> new MultipleDataTreeRowKeyCompiler(TagKey),
      KEYWORD_TEMP_VARIABLES -> new MultipleDataTreeRowKeyCompiler(TemporaryVariableKey),
      KEYWORD_DYNAMIC_VARIABLES -> new MultipleDataTreeRowKeyCompiler(DynamicVariableKey)
    ))
  }

  /**
    * Section that defines any sub-groups within the currently parsed yaml.
    */
  private[datatree] val KEYWORD_GROUP = "_groups"
  /**
    * Section that defines temporary variables.
    */
  private val KEYWORD_TEMP_VARIABLES = "_temp"

  /**
   * Sets of nodes per key let duplicates survive until they are counted.
   */
  private case class LooseRawOperatorsNode(current: Map[RowKey, Set[YamlValue]], nested: Map[String, LooseRawOperatorsNode])
}
