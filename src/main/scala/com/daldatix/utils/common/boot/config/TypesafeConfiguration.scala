package com.daldatix.utils.common.boot.config

import com.typesafe.config.Config

import scala.concurrent.duration._

/**
 * Access to a Typesafe configuration. The get methods throw `ConfigException.Missing` for a missing key.
 */
class TypesafeConfiguration(val underlying: Config) {

  /**
   * None when the key is missing.
   */
  def getOptional[T](key: String)(implicit loader: ConfigLoader[T]): Option[T] =
    if (underlying.hasPath(key)) Some(loader.load(underlying, key)) else None

  def get[T](key: String, loader: ConfigLoader[T]): T = loader.load(underlying, key)

  /**
   * The section at the key; its keys are read relative to it.
   */
  def getConfig(key: String): TypesafeConfiguration = new TypesafeConfiguration(underlying.getConfig(key))

  def getDuration(key: String): FiniteDuration = underlying.getDuration(key).toNanos.nanos.toCoarsest

  def getInt(key: String): Int = underlying.getInt(key)

  def getLong(key: String): Long = underlying.getLong(key)

  def getString(key: String): String = underlying.getString(key)
}
