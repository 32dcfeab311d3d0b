package com.daldatix.utils.common.cli

/**
 * The logging options common to every command line program.
 *
 * @param level the level of the program's loggers (e.g. DEBUG), if given
 */
case class LoggingConfig(level: Option[String] = None)
