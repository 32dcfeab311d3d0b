// STAND-IN for the customised Jawk API the project calls (org.jawk.jrt.IllegalAwkArgumentException).
package org.jawk.jrt

/** Thrown when an extension keyword is called with arguments it does not accept; it fails the compile. */
class IllegalAwkArgumentException(message: String) extends IllegalArgumentException(message)
