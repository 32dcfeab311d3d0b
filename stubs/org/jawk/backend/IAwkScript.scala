// STAND-IN for the customised Jawk API the project calls (org.jawk.backend.IAwkScript): a compiled AWK script.
package org.jawk.backend

import org.jawk.util.AwkSettings

/** A compiled AWK script; its class has a public no-argument constructor, one instance per run. */
trait IAwkScript {
  /** Runs the script over the settings' input, printing to their output destination. */
  def ScriptMain(settings: AwkSettings): Unit
}
