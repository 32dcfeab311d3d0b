package com.daldatix.ssh.utils

import com.daldatix.utils.common.boot.config.{ConfigLoader, TypesafeConfiguration}

/**
  * A class that filters out any ANSI color code characters.
  *
  * @param configuration the configuration object that contains the regular expression key.
  */
class AnsiCharacterFilter(configuration: TypesafeConfiguration) {
  import AnsiCharacterFilter._

  /**
   * A configured pattern replaces the default. It is read once, when the filter is built.
   */
  private val colorEscapeRegex = configuration.getOptional(ANSI_COLOR_ESCAPE_KEY)(ConfigLoader.stringLoader).
    getOrElse(DEFAULT_COLOR_ESCAPE_CODE_REGEX)

  /**
    * Given a string input, returns the string after removing any ANSI characters.
    * The escape codes we're filtering out are the one that govern the color and font style of the terminal.
    * We use a regular expression to remove them.
    *
    * @param input the string input to filter.
    * @return the string after removing any ANSI characters.
    */
  def filter(input: String): String = {
    input.replaceAll(colorEscapeRegex, EMPTY_STRING)
  }
}

object AnsiCharacterFilter {

  private val ANSI_COLOR_ESCAPE_KEY = "commands.clients.ssh.ansi-color-filter"

  private val EMPTY_STRING = ""

  // Matches ESC [ sequences with optional numeric parameters, ending in 'm' or 'K'
  private val DEFAULT_COLOR_ESCAPE_CODE_REGEX = "\\x1B\\[([0-9]{1,3}(;[0-9]{1,3})*)?[mK]"
}
