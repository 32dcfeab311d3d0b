/*
 * Lets AWK scripts run through JAWK record complex metrics. Each of five script functions takes a
 * metric name, a tag array and a value, and the live-config variants also take a display name.
 * validateArguments and getAssocArrayParameterPositions give JAWK the arity and which arguments
 * are associative arrays. invoke then builds a ComplexMetric stamped with settings.time and
 * appends it to the shared output's metrics buffer, returning nothing to the script.
 */
package com.daldatix.commands.parsing.awk.extension

import com.daldatix.apidata.metrics.{ComplexMetric, LiveConfigTags}
import com.daldatix.commands.parsing.awk.DaldatixAwkSettings
import com.daldatix.commands.parsing.awk.extension.ComplexMetricJawkExtension._
import com.daldatix.utils.common.json.JsValueOrdering
import org.jawk.backend.AwkCompilerImpl
import org.jawk.ext.JawkExtension
import org.jawk.jrt.AssocArray
import spray.json.{JsArray, JsObject, JsString, JsValue}

import scala.collection.JavaConverters._

/**
  * JAWK extension which writes complex metrics to the Daldatix output
  */
class ComplexMetricJawkExtension extends DaldatixJawkExtension {
  override def getExtensionName(): String = "Daldatix Complex Metric"

  override def extensionKeywords(): Array[String] = Array(KEYWORD_UNIDIMENSION, KEYWORD_UNIDIMENSION_STRING, KEYWORD_UNIDIMENSION_LIVE_CONFIG,
    KEYWORD_MULTIDIMENSION, KEYWORD_MULTIDIMENSION_LIVE_CONFIG)

  /**
   * Position 1 is the tag array for every keyword; the multidimensional keywords also pass their
   * value as an array at position 2.
   */
  override def getAssocArrayParameterPositions(extensionKeyword: String, numArgs: Int): Array[Int] = extensionKeyword match {
    case KEYWORD_UNIDIMENSION | KEYWORD_UNIDIMENSION_STRING | KEYWORD_UNIDIMENSION_LIVE_CONFIG => Array(1)
    case KEYWORD_MULTIDIMENSION | KEYWORD_MULTIDIMENSION_LIVE_CONFIG => Array(1, 2)
  }

  /**
   * Plain keywords take name, tags and value; the live-config keywords add a fourth display-name
   * argument.
   */
  override def validateArguments(keyword: String, args: Array[Object]): Unit = keyword match {
    case KEYWORD_UNIDIMENSION | KEYWORD_UNIDIMENSION_STRING | KEYWORD_MULTIDIMENSION => JawkExtension.checkNumArgs(keyword, args, 3)
    case KEYWORD_UNIDIMENSION_LIVE_CONFIG | KEYWORD_MULTIDIMENSION_LIVE_CONFIG => JawkExtension.checkNumArgs(keyword, args, 4)
  }

  override protected def invoke(keyword: String, args: Array[Object], settings: DaldatixAwkSettings): Option[Object] = {
    val name = args(0).asInstanceOf[String]
    val tags = parseTags(keyword, args)
    val value = parseValue(keyword, args)
    val metric = ComplexMetric(tags, value, settings.time, Some(name))
    settings.daldatixOutput.metrics.append(metric)
    None
  }

  private def parseTags(keyword: String, args: Array[Object]): Map[String, String] = {
    // Only String keys are kept, and each value is converted to a trimmed string.
    val initialTags = args(1).asInstanceOf[AssocArray].getMap.asScala
      .collect {
        case (key: String, value: Object) => key -> value.toString.trim
      }
      .toMap

    val liveConfigTags = keyword match {
      case KEYWORD_UNIDIMENSION_LIVE_CONFIG | KEYWORD_MULTIDIMENSION_LIVE_CONFIG =>
        val displayName = args(3).asInstanceOf[String]
        Map(
          LiveConfigTags.LIVE_CONFIG_TAG -> LiveConfigTags.LIVE_CONFIG_ENABLED_VALUE,
          LiveConfigTags.DISPLAY_NAME_TAG -> displayName
        )
      case _ => Map()
    }

    // Because they are added last, live-config tags replace any script tag with the same key.
    initialTags ++ liveConfigTags
  }

  private def parseValue(keyword: String, args: Array[Object]): JsValue = keyword match {
    case KEYWORD_UNIDIMENSION | KEYWORD_UNIDIMENSION_STRING | KEYWORD_UNIDIMENSION_LIVE_CONFIG =>
      // A scalar value is wrapped in an object, so " 42 " becomes {"value":"42"}.
      JsObject(VALUE_KEY -> JsString(args(2).toString.trim))

    case KEYWORD_MULTIDIMENSION | KEYWORD_MULTIDIMENSION_LIVE_CONFIG =>
      val compositeKeyToObj = args(2).asInstanceOf[AssocArray].getMap.asScala
      // Keys are "<first dimension><SUBSEP><second dimension>"
      val keyToTuples = compositeKeyToObj
        .map { case (key: String, value) =>
          val splitted = key.split(AwkCompilerImpl.SUBSEP)
          val firstDimensionKey = splitted(0)
          // Only the second dimension is trimmed; the first is kept as is and serves purely as the
          // grouping key.
          val secondDimensionKey = splitted(1).trim
          (firstDimensionKey, secondDimensionKey, value.toString.trim)
        }
        .groupBy { case (firstDimensionKey, _, _) => firstDimensionKey }

      // Each first-dimension group becomes one object keyed by second dimension, and the first
      // dimension itself is not emitted. For example a/x=1, a/y=2, b/x=3 yields two objects,
      // {"x":"1","y":"2"} and {"x":"3"}.
      val jsons = keyToTuples.values
        .map(tuples => {
          val fields = tuples map { case (_, secondDimensionKey, value) => secondDimensionKey -> JsString(value) }
          JsObject(fields.toSeq: _*)
        })

      // Sorting gives the array a fixed order whatever order the hash-based grouping produced.
      JsArray(jsons.toVector.sorted(JsValueOrdering))
  }
}

/**
 * The keyword strings are the function names that AWK scripts call.
 */
object ComplexMetricJawkExtension {
  private[extension] val KEYWORD_UNIDIMENSION = "writeComplexMetric"
  private[extension] val KEYWORD_UNIDIMENSION_STRING = "writeComplexMetricString"
  private[extension] val KEYWORD_UNIDIMENSION_LIVE_CONFIG = "writeComplexMetricStringWithLiveConfig"
  private[extension] val KEYWORD_MULTIDIMENSION = "writeComplexMetricObjectArray"
  private[extension] val KEYWORD_MULTIDIMENSION_LIVE_CONFIG = "writeComplexMetricObjectArrayWithLiveConfig"
  private[extension] val VALUE_KEY = "value"
}
