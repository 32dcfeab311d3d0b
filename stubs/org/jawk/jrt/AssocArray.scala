// STAND-IN for the customised Jawk API the project calls (org.jawk.jrt.AssocArray): an AWK associative array handed to
// an extension, over the live map of the org.metricshub:jawk array.
package org.jawk.jrt

/**
 * An AWK associative array. Keys of multi-subscript entries (`a[i, "k"]`) are joined by
 * [[org.jawk.backend.AwkCompilerImpl.SUBSEP]].
 */
class AssocArray(map: java.util.Map[AnyRef, AnyRef]) {
  def getMap: java.util.Map[AnyRef, AnyRef] = map
}
