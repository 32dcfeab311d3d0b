package com.daldatix.utils.common.json

import spray.json._

/**
  * An implementation of Ordering for JsValue objects which is implemented to make sure the same object with different
  * ordering within them equals the same.
  */
trait JsValueOrdering extends Ordering[JsValue] {
  override def compare(x: JsValue, y: JsValue): Int = {
    // Values of different runtime classes order by class name alone, so a string never equals a
    // number, and contents are compared only for the same class.
    val compareTo = x.getClass.toString.compareTo(y.getClass.toString)
    compareTo match {
      case 0 => {
        (x, y) match {
          case (a: JsArray, b: JsArray) => {
            compareArrays(a.elements, b.elements)
          }
          case (a: JsObject, b: JsObject) => {
            compareObjects(a.fields, b.fields)
          }
          case _ => comparePrimitives(x, y)
        }
      }
      case _ => compareTo
    }
  }

  private def comparePrimitives(x: JsValue, y: JsValue): Int = {
    (x, y) match {
      case (JsNull, JsNull) => 0
      case (a: JsString, b: JsString) => a.value.compareTo(b.value)
      case (a: JsNumber, b: JsNumber) => a.value.compare(b.value)
      case (a: JsBoolean, b: JsBoolean) => a.value.compareTo(b.value)
    }
  }

  private def compareArrays(arrayX: Seq[JsValue], arrayY: Seq[JsValue]): Int = {
    // Size decides first, so [9] sorts before [1,1] whatever the elements hold.
    val compareTo = arrayX.size.compareTo(arrayY.size)
    compareTo match {
      case 0 => {
        // Both sides are sorted with this same ordering before pairing, so element order is
        // ignored: [2,1] compares equal to [1,2].
        val sortedX = arrayX sorted this
        val sortedY = arrayY sorted this
        val zipped = sortedX zip sortedY
        // A lazy view, so comparing stops at the first difference.
        zipped.view.map(p => compare(p._1, p._2)).find(_ != 0).getOrElse(0)
      }
      case _ => compareTo
    }
  }

  private def compareObjects(objectX: Map[String, JsValue], objectY: Map[String, JsValue]): Int = {
    val compareTo = objectX.size.compareTo(objectY.size)
    compareTo match {
      case 0 => {
        // Sorting by key makes the map's iteration order irrelevant.
        val sortedX = objectX.toSeq.sortBy(_._1)
        val sortedY = objectY.toSeq.sortBy(_._1)
        val zipped: Seq[((String, JsValue), (String, JsValue))] = sortedX zip sortedY
        // A lazy view, so comparing stops at the first difference.
        zipped.view.flatMap(p => p match {
          case ((keyX: String, valueX: JsValue), (keyY: String, valueY: JsValue)) =>
            val keyCompare = keyX.compareTo(keyY)
            // Key difference comes first in the sequence, so it decides over the value.
            Seq(keyCompare, compare(valueX, valueY))
        }).find(_ != 0).getOrElse(0)
      }
      case _ => compareTo
    }
  }
}

object JsValueOrdering extends JsValueOrdering
