// STAND-IN for the customised Jawk API the project calls (org.jawk.jrt.JRT): only a parameter type of
// JawkExtension.init, whose runtime the project never uses.
package org.jawk.jrt

/** The AWK runtime handed to extensions. */
class JRT
