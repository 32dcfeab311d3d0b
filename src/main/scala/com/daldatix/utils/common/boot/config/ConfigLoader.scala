/*
 * Type class that reads one typed value at a configuration key; the companion builds its implicit
 * String, Int, Boolean and Double loaders from the matching Config getters.
 */
package com.daldatix.utils.common.boot.config

import com.typesafe.config.Config

/**
 * Reads a value of type T at a key of a configuration.
 */
trait ConfigLoader[T] {
  def load(config: Config, key: String): T
}

object ConfigLoader {

  /**
   * Adapts a curried getter such as `_.getInt` (config, then key) into a loader, so each implicit
   * is one line.
   */
  private def apply[T](read: Config => String => T): ConfigLoader[T] = new ConfigLoader[T] {
    override def load(config: Config, key: String): T = read(config)(key)
  }

  implicit val stringLoader: ConfigLoader[String] = ConfigLoader(_.getString)
  implicit val intLoader: ConfigLoader[Int] = ConfigLoader(_.getInt)
  implicit val booleanLoader: ConfigLoader[Boolean] = ConfigLoader(_.getBoolean)
  implicit val doubleLoader: ConfigLoader[Double] = ConfigLoader(_.getDouble)
}
