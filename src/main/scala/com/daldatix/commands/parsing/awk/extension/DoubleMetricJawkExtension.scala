package com.daldatix.commands.parsing.awk.extension

import com.daldatix.apidata.metrics.{DoubleMetric, LiveConfigTags}
import com.daldatix.commands.parsing.awk.DaldatixAwkSettings
import com.daldatix.commands.parsing.awk.extension.DoubleMetricJawkExtension._
import org.jawk.ext.JawkExtension
import org.jawk.jrt.AssocArray

import scala.collection.JavaConverters._

/**
  * Implements the following keywords:
  *    writeDoubleMetric
  *    writeDoubleMetricWithLiveConfig
  */
class DoubleMetricJawkExtension extends DaldatixJawkExtension {
	
	override def getExtensionName(): String = "Daldatix Double Metric"
	
	override def extensionKeywords(): Array[String] = Array(KEYWORD_SIMPLE, KEYWORD_LIVE_CONFIG)
	
	/**
	 * Index 1 is always the tag associative array, whatever the keyword or argument count.
	 */
	override def getAssocArrayParameterPositions(extensionKeyword: String, numArgs: Int): Array[Int] = Array(1)
	
	override def validateArguments(keyword: String, args: Array[AnyRef]): Unit = {
		keyword match {
			case KEYWORD_SIMPLE => JawkExtension.checkNumArgs(keyword, args, 5)
			// Arguments 5 to 7 are display name, optional display type and optional identity tags.
			case KEYWORD_LIVE_CONFIG => JawkExtension.checkNumArgs(keyword, args, 6, 7, 8)
		}
	}
	
	/**
	  * Responsible to handle and invoke all supported functions.
	  *
	  * @param keyword The name of the function to invoke
	  * @param args    A list of arguments
	  * @return The result of the extension function invocation.
	  */
	override protected def invoke(keyword: String, args: Array[AnyRef], settings: DaldatixAwkSettings): Option[AnyRef] = {
		// Extract common arguments
		val name = args(0).asInstanceOf[String]
		val tags = parseTags(keyword, args)
		val dsType = args(2).asInstanceOf[String]
		val step = args(3)
		
		// Parse double metric value
		val value: Option[Double] = args(4) match {
			// An empty string writes no metric. A non-numeric string throws NumberFormatException,
			// and any value that is neither String nor Number throws MatchError.
			case s: String => if (s.isEmpty) None else Some(s.toDouble)
			case n: java.lang.Number => Some(n.doubleValue())
		}
		
		// Now write the metric into output
		for (d <- value) {
			val metric = DoubleMetric(tags, d, settings.time, Some(name), None, Some(dsType))
			settings.daldatixOutput.metrics.append(metric)
		}
		
		None // The write* methods do not return any value
	}
	
	private def parseTags(keyword: String, args: Array[AnyRef]): Map[String, String] = {
		// Build initial set of tags from the associative array in the second argument
		val initialTags = args(1)
			.asInstanceOf[AssocArray]
			.getMap
			.asScala
			.toMap
			.collect { case (key: String, value: AnyRef) => (key, value.toString.trim) }
		
		// Depending on the keyword, build live config tags
		val liveConfigTags = keyword match {
			case KEYWORD_SIMPLE => Map.empty[String, String] // no further tags from them
			case KEYWORD_LIVE_CONFIG =>
				val displayName = args(5).toString
				// An empty display type or identity tags string adds no tag at all, rather than an
				// empty one.
				val displayTypeTag: Map[String, String] = args.lift(6).collect { case displayType: String if displayType.nonEmpty => Map(LiveConfigTags.DISPLAY_TYPE_TAG -> displayType) }.getOrElse(Map.empty)
				val identityTagsTag: Map[String, String] = args.lift(7).collect { case identityTags: String if identityTags.nonEmpty => Map(LiveConfigTags.IDENTITY_TAGS_TAG -> identityTags) }.getOrElse(Map.empty)
				
				// These tags are appended after the script's tags, so on a key clash the live
				// config values win.
				Map(LiveConfigTags.LIVE_CONFIG_TAG -> LiveConfigTags.LIVE_CONFIG_ENABLED_VALUE, LiveConfigTags.DISPLAY_NAME_TAG -> displayName) ++
					displayTypeTag ++
					identityTagsTag
			case _ => Map.empty[String, String]
		}
		
		// Combine both sets of tags into one.
		initialTags ++ liveConfigTags
	}
}

object DoubleMetricJawkExtension {
	private[extension] val KEYWORD_SIMPLE = "writeDoubleMetric"
	private[extension] val KEYWORD_LIVE_CONFIG = "writeDoubleMetricWithLiveConfig"
}
