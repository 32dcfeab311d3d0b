/*
 * Enumerates the outcomes of preparing a shell, each pairing a numeric code with a readable
 * message, and offers success checks plus a lookup from a code back to its value.
 */
package com.daldatix.ssh.utils

object ShellPreparationResult extends Enumeration {
  type ShellPreparationResult = Val

  final case class Val(value: Int, message: String) extends super.Val

  val Success: ShellPreparationResult = Val(1, "Success")
  val MissingCredentials: ShellPreparationResult = Val(2, "Missing privileged credentials")
  val WrongCredentials: ShellPreparationResult = Val(3, "Wrong privileged credentials")
  val Error: ShellPreparationResult = Val(4, "Apply error")

  def isSuccess(value: ShellPreparationResult): Boolean = value == Success

  def isFailure(value: ShellPreparationResult): Boolean = !isSuccess(value)

  /**
   * Each case matches the code through a stable identifier, so 3 yields WrongCredentials; any
   * index outside 1 to 4 throws a MatchError.
   */
  def fromIndex(index: Int): ShellPreparationResult = {
    index match {
      case Success.value => Success
      case MissingCredentials.value => MissingCredentials
      case WrongCredentials.value => WrongCredentials
      case Error.value => Error
    }
  }
}
