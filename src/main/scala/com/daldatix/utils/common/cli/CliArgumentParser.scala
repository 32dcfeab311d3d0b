package com.daldatix.utils.common.cli

/**
 * Base of the command line parsers: a scopt parser with a usage head, `--help` and the common logging options.
 *
 * @param programName the name of the program in the usage text
 * @param description one line about the program
 */
abstract class CliArgumentParser[C <: CliAppConfig[C]](programName: String, description: String)
  extends scopt.OptionParser[C](programName) {

  head(programName, "-", description)

  help("help") text "prints this usage text"

  opt[String]("log-level") valueName "<level>" text "the logging level (TRACE, DEBUG, INFO, WARN, ERROR)" action { (x, c) =>
    c.withLoggingConfig(c.logging.copy(level = Some(x)))
  }

  /**
   * The configuration the parsing starts from.
   */
  protected def emptyConfiguration: C

  def parse(args: Seq[String]): Option[C] = parse(args, emptyConfiguration)
}
