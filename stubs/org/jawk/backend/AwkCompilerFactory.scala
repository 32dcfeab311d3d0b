// STAND-IN for the customised Jawk API the project calls (org.jawk.backend.AwkCompilerFactory).
package org.jawk.backend

import org.jawk.ext.JawkExtension

/** Makes AWK compilers. */
class AwkCompilerFactory {
  /** A compiler offering the keywords of `extensions` to every script it compiles. */
  def create(extensions: java.util.List[JawkExtension]): AwkCompilerImpl = new AwkCompilerImpl(extensions)
}
