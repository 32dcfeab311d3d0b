/*
 * Turns a YAML command definition into a CollectorCommandMetadata, or a Failure naming the first
 * problem found. The public compile parses the text and then reads the common fields in order:
 * name, description, the "requires" tag tree and the type. It then branches on the type to read
 * interval and resource-data fields. Tag requirements are built recursively: plain values become
 * equality checks, single-entry maps become operator checks, and "or"/"and" arrays combine
 * sub-blocks. All YAML keys and keywords live in the companion object.
 */
package com.daldatix.commands.dsl

import com.daldatix.commands.dsl.CollectorCommandMetadataDslCompiler._
import com.daldatix.commands._
import com.daldatix.utils.common.TryHelper._
import com.daldatix.utils.common.yaml.YamlHelper
import com.typesafe.scalalogging.StrictLogging
import net.jcazevedo.moultingyaml._

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.util.{Failure, Success, Try}

/**
  * Compiles a Collector command Yaml to CollectorCommandMetadata object.
  */
class CollectorCommandMetadataDslCompiler(yamlParser: YamlParser) extends StrictLogging {
  /**
   * Each step runs only if the previous one succeeded, so a missing name is reported even when the
   * type is also bad.
   */
  def compile(dsl: String): Try[CollectorCommandMetadata] = {
    for {
      yaml <- yamlParser.parse(dsl)
      name <- parseName(yaml)
      description <- parseDescription(yaml)
      tagRequirements <- parseTagsRequirements(yaml)
      commandType <- parseCommandType(yaml)
      metadata <- compile(yaml, name, description, tagRequirements, commandType)
    } yield metadata
  }

  private def parseName(yaml: YamlValue): Try[String] = YamlHelper.getYamlValue(yaml, KEY_NAME) match {
    case Some(YamlString(name)) => Success(name)
    case Some(_) => Failure(new Exception("Name is not a string"))
    case None => Failure(new Exception("Name wasn't found"))
  }

  private def parseDescription(yaml: YamlValue): Try[String] = YamlHelper.getYamlValue(yaml, KEY_DESCRIPTION) match {
    case Some(YamlString(description)) => Success(description)
    case Some(_) => Failure(new Exception("Description is not a string"))
    case None => Failure(new Exception("Description wasn't found"))
  }

  /**
   * A missing "requires" key means no constraint (EmptyRequirement). Every top-level entry becomes
   * one requirement and all of them are wrapped in a single AndRequirement, so every entry must
   * hold.
   */
  def parseTagsRequirements(yaml: YamlValue): Try[TagsRequirement] = YamlHelper.getYamlValue(yaml, KEY_TAG_REQUIREMENTS) match {
    case Some(YamlObject(tags)) => tags.map {
      case (key, value) =>
        parseTagsRequirementsBlock(key, value)
    }.flattenAttempts.map(reqs => AndRequirement(reqs.toSeq))
    case Some(_) => Failure(new Exception("Tag requirements are not in a key/value format"))
    case None => Success(EmptyRequirement)
  }

  /**
   * Case order matters. With a string key, a scalar value maps to equality, booleans and numbers
   * being compared as their text. A one-entry map is treated as operator form, e.g. os: {neq:
   * linux} gives NotEqualsRequirement("os", "linux"). Only an array value lets "or"/"and" act as
   * combinators, so or: x still yields EqualsRequirement("or", "x").
   */
  private def parseTagsRequirementsBlock(key: YamlValue, value: YamlValue): Try[TagsRequirement] = {
    (key, value) match {
      case (YamlString(k), YamlString(v)) => Success(EqualsRequirement(k, v))
      case (YamlString(k), YamlBoolean(v)) => Success(EqualsRequirement(k, v.toString))
      case (YamlString(k), YamlNumber(v)) => Success(EqualsRequirement(k, v.toString()))
      case(YamlString(k), YamlObject(v)) if v.size == 1 => parseTagsRequirements(k, v.head)
      case (YamlString(OR_REQUIREMENT_KEYWORD), YamlArray(v)) => parseTagsRequirementsArray(v, OrRequirement)
      case (YamlString(AND_REQUIREMENT_KEYWORD), YamlArray(v)) => parseTagsRequirementsArray(v, AndRequirement)
      case (yamlKey, yamlValue) => Failure(new Exception(s"Unknown tag requirement key/value type: $yamlKey -> $yamlValue"))
    }
  }

  /**
   * Each array element is a map whose entries are AND-ed before the combinator is applied. For
   * example, or: [{os: linux}, {os: bsd, arch: x86}] gives OrRequirement of And(os=linux) and
   * And(os=bsd, arch=x86).
   */
  private def parseTagsRequirementsArray(reqs: Seq[YamlValue], operation: Seq[TagsRequirement] => TagsRequirement): Try[TagsRequirement] = {
    reqs.map {
      case YamlObject(v) => v.map {
        case (k, v) => parseTagsRequirementsBlock(k, v)
      }.flattenAttempts.map(reqs => AndRequirement(reqs.toSeq))
    }.flattenAttempts.map(operation)
  }

  /**
   * opValue is the sole entry of the operator map. Its key is the operator and its scalar value is
   * passed on as text.
   */
  private def parseTagsRequirements(key: String, opValue: (YamlValue, YamlValue)): Try[TagsRequirement] = opValue match {
    case (YamlString(op), YamlString(value)) => parseOperation(op, key, value)
    case (YamlString(op), YamlBoolean(value)) => parseOperation(op, key, value.toString)
    case (YamlString(op), YamlNumber(value)) => parseOperation(op, key, value.toString())
    case (yamlKey, yamlValue) => Failure(new Exception(s"Unknown tag requirement key/value type: $yamlKey -> $yamlValue"))
  }

  private def parseOperation(op: String, key: String, value: String): Try[TagsRequirement] = op match {
    case EQUALS_REQUIREMENT_KEYWORD => Success(EqualsRequirement(key, value))
    case NOT_EQUALS_REQUIREMENT_KEYWORD => Success(NotEqualsRequirement(key, value))
    // String.toBoolean accepts only "true"/"false", ignoring case, so "yes" or "1" end up here as
    // a Failure.
    case EXISTS_REQUIREMENT_KEYWORD => Try(value.toBoolean) match {
      case Success(v) => Success(ExistsRequirement(key, v))
      case Failure(t) => Failure(new Exception(s"Wrong value in Exists operator. Should be true/false. Found: '$value'", t))
    }
    case _ => Failure(new Exception(s"Tag requirement operation not exists: op: '$op' value: '$value'"))
  }

  /**
   * Only the exact lowercase type names match. Any other text or a non-string value fails the
   * whole compile.
   */
  private def parseCommandType(yaml: YamlValue): Try[CollectorCommandType] = YamlHelper.getYamlValue(yaml, KEY_COMMAND_TYPE) match {
    case Some(YamlString(rawType)) => rawType match {
      case TYPE_INTERROGATION => Success(CollectorCommandType.Interrogation)
      case TYPE_MONITORING => Success(CollectorCommandType.Monitoring)
      case TYPE_BACKUP => Success(CollectorCommandType.Backup)
      case _ => Failure(new Exception(s"Unknown type: $rawType"))
    }
    case Some(_) => Failure(new Exception("Type is not a string"))
    case None => Failure(new Exception("Type wasn't found"))
  }

  /**
   * Interrogation commands ignore interval and resource keys entirely. Monitoring and backup read
   * the same two optional fields and differ only in the metadata class built.
   */
  private def compile(yaml: YamlValue, name: String, description: String, tagRequirements: TagsRequirement, commandType: CollectorCommandType): Try[CollectorCommandMetadata] = commandType match {
    case CollectorCommandType.Interrogation => Success(CollectorInterrogationCommandMetadata(name, description, tagRequirements))
    case CollectorCommandType.Monitoring =>
      for {
        interval <- parseInterval(yaml)
        resourceCommand <- parseResourceCommand(yaml)
      } yield CollectorMonitoringCommandMetadata(name, description, tagRequirements, interval, resourceCommand)
    case CollectorCommandType.Backup =>
      for {
        interval <- parseInterval(yaml)
        resourceCommand <- parseResourceCommand(yaml)
      } yield CollectorBackupCommandMetadata(name, description, tagRequirements, interval, resourceCommand)
  }

  /**
   * Duration parses text such as "30 seconds" into a FiniteDuration. "Inf" parses but is rejected
   * as not finite. Malformed text throws NumberFormatException, which is turned into a Failure
   * here.
   */
  private def parseInterval(yaml: YamlValue): Try[Option[FiniteDuration]] = YamlHelper.getYamlValue(yaml, KEY_INTERVAL) match {
    case Some(YamlString(rawInterval)) => try {
      Duration(rawInterval) match {
        case d: FiniteDuration => Success(Some(d))
        case _ => Failure(new Exception(s"Monitoring interval isn't finite: $rawInterval"))
      }
    } catch {
      case e: NumberFormatException => Failure(new Exception(s"Monitoring interval can't be parsed as number: $rawInterval"))
    }

    case Some(x) => Failure(new Exception("Monitoring interval is not a 'duration'"))
    case None => Success(None) // interval is optional!
  }

  private def parseResourceCommand(yaml: YamlValue): Try[Boolean] = {
    // Accepts either a YAML boolean or a string that toBoolean understands. toBoolean throws
    // IllegalArgumentException on other text. An absent key counts as false.
    def parseResourceCheckKey(yaml: Option[YamlValue]): Try[Boolean] = {
      yaml match {
        case Some(YamlString(rawResource)) => try {
          Success(rawResource.toBoolean)
        } catch {
          case e: IllegalArgumentException => Failure(new Exception(s"Resource command value is not a boolean value (true/false): $rawResource"))
        }

        case Some(YamlBoolean(b)) => Success(b)
        case Some(_) => Failure(new Exception("Resource command is not a 'boolean'"))
        case _ => Success(false) // resource command is optional!
      }
    }

    // The newer key is read first. The older key is consulted when the newer one is absent or
    // yields a Failure, and its result is returned as is.
    val isResourceCommand = parseResourceCheckKey(YamlHelper.getYamlValue(yaml, KEY_RESOURCE_COMMAND))
    // The second lookup tells "absent" apart from "present". An absent key also parses to
    // Success(false), which would otherwise hide the older key.
    if (isResourceCommand.isSuccess && YamlHelper.getYamlValue(yaml, KEY_RESOURCE_COMMAND).isDefined) {
      isResourceCommand
    } else {
      parseResourceCheckKey(YamlHelper.getYamlValue(yaml, OLD_KEY_RESOURCE_COMMAND))
    }
  }
}

/**
 * Key names and keywords the compiler matches against. Changing any of them changes the accepted
 * YAML format.
 */
object CollectorCommandMetadataDslCompiler {
  private val KEY_NAME = "name"
  private val KEY_DESCRIPTION = "description"
  private val KEY_TAG_REQUIREMENTS = "requires"
  private val KEY_COMMAND_TYPE = "type"
  private val KEY_INTERVAL = "monitoring_interval"
  private val KEY_RESOURCE_COMMAND = "includes_resource_data"
  private val OLD_KEY_RESOURCE_COMMAND = "resource_check"
  private val TYPE_INTERROGATION = "interrogation"
  private val TYPE_MONITORING = "monitoring"
  private val TYPE_BACKUP = "backup"
  private val EQUALS_REQUIREMENT_KEYWORD = "eq"
  private val EXISTS_REQUIREMENT_KEYWORD = "exists"
  private val NOT_EQUALS_REQUIREMENT_KEYWORD = "neq"
  private val OR_REQUIREMENT_KEYWORD = "or"
  private val AND_REQUIREMENT_KEYWORD = "and"
}
