/*
 * Validates a compiled NodeContext together with its RowTransformationMap against rules fixed at
 * construction. These rules cover the allowed nesting, the allowed, required and mutually
 * exclusive key classes, and a ban on temporary keys as transformation outputs. validate runs the
 * checks in a fixed order and returns the first Failure. The key-based checks rely on collectKeys,
 * which gathers matching keys from the whole context tree and from the transformation map.
 */
package com.daldatix.commands.dsl.parsing.datatree.core

import com.daldatix.commands.dsl.parsing.datatree.transformer.DataTreeRowTransformationMapDslCompiler
import com.daldatix.commands.dsl.parsing.datatree.core.DataTreeDefinitionValidator.{KEY_TYPE, VALIDATION_RESULT}
import com.daldatix.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.commands.parsing.datatree.walk.NodeContext
import com.daldatix.commands.parsing.datatree.{RowKey, TemporaryVariableKey}

import scala.util.{Failure, Success, Try}

/**
  * Makes validations of a full command definition
  */
class DataTreeDefinitionValidator
(
  subContextAllowed: Boolean,
  mustHaveKeys: Set[KEY_TYPE],
  conflictingKeyTypes: Set[KEY_TYPE] = Set(),
  additionalValidKeys: Set[KEY_TYPE] = Set()
) {

  /**
    * Makes validations of a full command definition
    */
  def validate(context: NodeContext[_], transformation: RowTransformationMap): VALIDATION_RESULT = {
    // Structural checks run before key checks, so an empty context is reported as such rather than
    // as a missing must-have key.
    for {
      _ <- validateContextNotEmpty(context)
      _ <- validateSubContexts(context)
      _ <- validateNoTempInTransformation(transformation)
      _ <- validateOnlyAllowedKeys(context, transformation)
      _ <- validateMustHaveKeys(context, transformation)
      _ <- validateConflictingKeys(context, transformation)
    } yield ()
  }

  private def validateContextNotEmpty(context: NodeContext[_]): VALIDATION_RESULT = {
    // A context with no operators but at least one group passes this check.
    if (context.rowKeyToOperator.isEmpty && context.childrenPathToContext.isEmpty) {
      Failure(new Exception("No traversal operators were defined"))
    } else Success()
  }

  private def validateSubContexts(context: NodeContext[_]): VALIDATION_RESULT = {
    // Only the top level needs checking, because without top-level children there are no deeper
    // contexts.
    if (!subContextAllowed && context.childrenPathToContext.nonEmpty) {
      Failure(new Exception(s"No groups are allowed, found: ${context.childrenPathToContext.keySet}"))
    } else Success()
  }

  private def validateNoTempInTransformation(transformation: RowTransformationMap): VALIDATION_RESULT = {
    // Temporary keys stay legal in context operators, since validateOnlyAllowedKeys always admits
    // TemporaryVariableKey. They are only rejected as transformation outputs.
    if (transformation.keySet.exists(_.isInstanceOf[TemporaryVariableKey])) {
      Failure(new Exception(s"Found temporary variables in '${DataTreeRowTransformationMapDslCompiler.TRANSFORM_KEYWORD}' section"))
    } else Success()
  }

  private def validateOnlyAllowedKeys(context: NodeContext[_], transformation: RowTransformationMap): VALIDATION_RESULT = {
    // Matching uses isInstance, so subclasses of an allowed class are also accepted.
    val allowedKeyTypes = Set(classOf[TemporaryVariableKey]) ++ mustHaveKeys ++ conflictingKeyTypes ++ additionalValidKeys
    val notAllowedKeys =
      // The fold starts at true and stays true only when no allowed class matches. For allowed
      // {TemporaryVariableKey, DynamicVariableKey}, a key of any other class gives true && !false
      // && !false = true, so it is collected as not allowed.
      collectKeys(context, transformation, key => allowedKeyTypes.foldLeft(true)((isNotAllowed, allowedType) => isNotAllowed && !allowedType.isInstance(key)))
    if (notAllowedKeys.nonEmpty) {
      Failure(new Exception(s"Found non-allowed keys: $notAllowedKeys"))
    } else Success()
  }

  private def validateMustHaveKeys(context: NodeContext[_], transformation: RowTransformationMap): VALIDATION_RESULT = {
    // This is an any-match over the must-have classes. With an empty mustHaveKeys the fold is
    // always false, nothing is collected, and the check always fails.
    if (collectKeys(context, transformation, key => mustHaveKeys.foldLeft(false)((isMustHave, mustHaveType) => isMustHave || mustHaveType.isInstance(key))).isEmpty) {
      Failure(new Exception(s"Couldn't find any key of the following types: $mustHaveKeys"))
    } else Success()
  }

  private def validateConflictingKeys(context: NodeContext[_], transformation: RowTransformationMap): VALIDATION_RESULT = {
    // A key that is an instance of two conflicting classes is counted under both.
    val typeToKeys = conflictingKeyTypes.map(keyType => keyType -> collectKeys(context, transformation, keyType.isInstance _)).toMap[KEY_TYPE, Seq[RowKey]]
    val existingTypeToKeys = typeToKeys.filter(_._2.nonEmpty)
    // For example, with conflicting classes {A, B}, many A keys and no B keys give size 1 and
    // pass. One A key and one B key give size 2 and fail.
    if (existingTypeToKeys.size > 1) {
      Failure(new Exception(s"Found conflicting keys: $existingTypeToKeys"))
    } else Success()
  }

  private def collectKeys(context: NodeContext[_], transformation: RowTransformationMap, shouldCollect: RowKey => Boolean): Seq[RowKey] = {
    // A key present both in the context and in the transformation map appears twice in the result.
    collectKeys(context, shouldCollect) ++ transformation.keySet.filter(shouldCollect)
  }

  private def collectKeys(context: NodeContext[_], shouldCollect: RowKey => Boolean): Seq[RowKey] = {
    // Collects depth-first: this level's matching keys first, then each child context's keys in
    // the order of its values.
    context.rowKeyToOperator.keySet.filter(shouldCollect).toSeq ++
      context.childrenPathToContext.values.foldLeft(Seq[RowKey]()) {
        case (total, subContext) => total ++ collectKeys(subContext, shouldCollect)
      }
  }
}

object DataTreeDefinitionValidator {
  type KEY_TYPE = Class[_ <: RowKey]
  type VALIDATION_RESULT = Try[Unit]
}
