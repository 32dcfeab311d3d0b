/*
 * Models collector commands as metadata plus an ordered sequence of steps, each pairing a remote
 * operation with a parser that yields a value of type A. Metadata names one of three command types
 * and holds a tag requirement tree. Requirements form a boolean expression over a tag map: leaf
 * cases test key presence or exact key-value pairs, And/Or combine children, and
 * keyValuesReferenced collects the exact pairs named anywhere in the tree.
 */
package com.daldatix.commands

import com.daldatix.commands.parsing.CollectorParser
import com.daldatix.commands.remote.RemoteOperation

/**
 * Interface for all the collector command implementations and definitions
 */
sealed trait CollectorCommandType {
  def name: String
}

object CollectorCommandType {
  object Interrogation extends CollectorCommandType {
    override val name: String = "Interrogation"
  }
  object Monitoring extends CollectorCommandType {
    override val name: String = "Monitoring"
  }
  object Backup extends CollectorCommandType {
    override val name: String = "Backup"
  }
}

sealed trait TagsRequirement {
  def matches(tags: Map[String, String]): Boolean
  def keyValuesReferenced: Set[(String, String)]
}
case object EmptyRequirement extends TagsRequirement {
  override def matches(tags: Map[String, String]): Boolean = true

  override def keyValuesReferenced: Set[(String, String)] = Set()
}
/**
 * Matches only when the map holds key mapped to exactly value; EqualsRequirement("env","prod")
 * fails both for Map("env"->"dev") and for a map without "env".
 */
case class EqualsRequirement(key: String, value: String) extends TagsRequirement {
  override def matches(tags: Map[String, String]): Boolean = tags.exists(_ == ((key, value)))

  override def keyValuesReferenced: Set[(String, String)] = Set(key -> value)
}
/**
 * Adds no pairs to keyValuesReferenced, because it tests only whether key is present (value true)
 * or absent (value false).
 */
case class ExistsRequirement(key: String, value: Boolean) extends TagsRequirement {
  override def matches(tags: Map[String, String]): Boolean = if (value) {
    tags.contains(key)
  } else {
    !tags.contains(key)
  }

  override def keyValuesReferenced: Set[(String, String)] = Set()
}
/**
 * True when key is absent or mapped to any other value.
 */
case class NotEqualsRequirement(key: String, value: String) extends TagsRequirement {
  override def matches(tags: Map[String, String]): Boolean = !tags.exists(_ == ((key, value)))

  override def keyValuesReferenced: Set[(String, String)] = Set(key -> value)
}
case class AndRequirement(requirements: Seq[TagsRequirement]) extends TagsRequirement {
  /**
   * The non-short-circuit & evaluates every child; an empty list yields true.
   */
  override def matches(tags: Map[String, String]): Boolean = requirements.foldLeft(true)(_ & _.matches(tags))

  override def keyValuesReferenced: Set[(String, String)] = requirements.flatMap(_.keyValuesReferenced).toSet
}
case class OrRequirement(requirements: Seq[TagsRequirement]) extends TagsRequirement {
  /**
   * An empty list yields true instead of the fold's false, so an empty Or places no restriction.
   */
  override def matches(tags: Map[String, String]): Boolean = if (requirements.nonEmpty) requirements.foldLeft(false)(_ | _.matches(tags)) else true

  override def keyValuesReferenced: Set[(String, String)] = requirements.flatMap(_.keyValuesReferenced).toSet
}

trait CollectorCommand {
  def meta: CollectorCommandMetadata
  def steps: Seq[CollectorCommandStep[_]]
}

trait CollectorCommandMetadata {
  def name: String
  def commandType: CollectorCommandType
  def description: String
  def tagRequirements: TagsRequirement
}

trait CollectorCommandStep[A] {
  def remote: RemoteOperation
  def parser: CollectorParser[A]
}
