/*
 * Writes a computed string under each key of a transformation map, with every operator reading the
 * whole row and time; a failure from combining the operator attempts fails the whole transform.
 */
package com.daldatix.commands.parsing.datatree.transformer

import com.daldatix.commands.parsing.datatree._
import com.daldatix.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.utils.common.TryHelper._

import scala.util.Try

class DataTreeRowTransformer {

	def transform(row:Row, transformationMap:RowTransformationMap, time:Long):Try[Row] = {

		val keyToTransformedAttempt = transformationMap map { case (key, operator) =>

				// Each operator reads the original row, never one already holding another key's
				// result.
				operator.eval(row, time).map(transformed => key -> transformed)

			} flattenAttempts

		keyToTransformedAttempt map { keyToTransformed =>

			// Map keys are unique, so fold order cannot change the resulting row.
			keyToTransformed.foldLeft(row) { case (updatedRow, (key, transformed)) =>

					updatedRow updated(key, transformed)

			}
		}
	}
}

trait DataTreeRowTransformOperator {
	def eval(row:Row, time:Long):Try[String]
}

object DataTreeRowTransformer { type RowTransformationMap = Map[RowKey, DataTreeRowTransformOperator] }
