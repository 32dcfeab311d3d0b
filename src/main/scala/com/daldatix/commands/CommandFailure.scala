/*
 * Exception naming the failed command, with an optional reason and cause.
 */
package com.daldatix.commands

class CommandFailure(val commandName: String, message: String) extends Exception(s"Command '$commandName' failed to execute. Reason: $message") {
  def this(commandName: String, message: String, cause: Throwable) {
    this(commandName, message)
    initCause(cause)
  }

  def this(commandName: String, cause: Throwable) {
    // A null cause yields a null message, rendered as "Reason: null".
    this(commandName, Option(cause).map(_.toString).orNull, cause)
  }

  def this(commandName: String) {
    // The String ascription selects the two-String constructor, not the Throwable one.
    this(commandName, null: String)
  }
}
