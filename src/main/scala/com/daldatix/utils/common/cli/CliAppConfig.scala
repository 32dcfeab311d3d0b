package com.daldatix.utils.common.cli

/**
 * The configuration a command line program builds from its arguments.
 */
trait CliAppConfig[C] {
  def logging: LoggingConfig

  def withLoggingConfig(config: LoggingConfig): C
}
