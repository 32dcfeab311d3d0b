/*
 * Finds a JSON node's children by evaluating a JsonPath expression against it, so callers always
 * receive a set.
 */
package com.daldatix.commands.parsing.datatree.types.json

import com.daldatix.commands.parsing.datatree.walk.ChildExtractor
import com.jayway.jsonpath.JsonPath

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

/**
  * A [[ChildExtractor]] implementation for JSON structures
  */
class JsonChildExtractor extends ChildExtractor[Any] {

  override def extract(node: Any, childrenPath: String): Set[Any] = {
    try {
      // A collection result becomes a set of its elements, which drops duplicates. Any other
      // result becomes a one-element set, and any non-fatal error yields an empty set.
      JsonPath.read[Any](node, childrenPath) match {
        case collection: java.util.Collection[_] => collection.asScala.toSet
        case value => Set(value)
      }
    } catch {
      case NonFatal(_) => Set.empty
    }
  }
}
