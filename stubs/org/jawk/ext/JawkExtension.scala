// STAND-IN for the customised Jawk API the project calls (org.jawk.ext.JawkExtension): the keyword API of AWK
// extensions, carried onto org.metricshub:jawk by org.jawk.backend.AwkCompilerImpl.
package org.jawk.ext

import org.jawk.jrt.{IllegalAwkArgumentException, JRT, VariableManager}
import org.jawk.util.AwkSettings

/**
 * An AWK extension: functions called by keyword from AWK scripts.
 *
 * At compile time `getAssocArrayParameterPositions` is asked once per keyword (with `numArgs` -1, no call site being
 * known yet) and `validateArguments` once per call site, with string literals as `String`, integer literals as `Long`,
 * decimal literals as `Double` and any other argument as a non-`String` placeholder. A run makes a fresh instance
 * of each extension class (public no-argument constructor), calls `init` with the settings given to the script, then
 * `invoke` per call with the AWK values (an uninitialised value as "").
 */
trait JawkExtension {
  def getExtensionName(): String

  def extensionKeywords(): Array[String]

  def getAssocArrayParameterPositions(extensionKeyword: String, numArgs: Int): Array[Int]

  def validateArguments(keyword: String, args: Array[AnyRef]): Unit

  def init(vm: VariableManager, jrt: JRT, settings: AwkSettings): Unit

  /** Returns the AWK value of the call (`String` or a number), or null for none. */
  def invoke(keyword: String, args: Array[AnyRef]): AnyRef
}

object JawkExtension {
  /** Fails unless `args` holds one of `validCounts` arguments. */
  def checkNumArgs(keyword: String, args: Array[AnyRef], validCounts: Int*): Unit = {
    if (!validCounts.contains(args.length))
      throw new IllegalAwkArgumentException(
        s"$keyword expects ${validCounts.mkString(" or ")} argument(s), not ${args.length}")
  }
}
