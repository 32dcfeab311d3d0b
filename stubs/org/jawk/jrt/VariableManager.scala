// STAND-IN for the customised Jawk API the project calls (org.jawk.jrt.VariableManager): only a parameter type of
// JawkExtension.init, whose variables the project never uses.
package org.jawk.jrt

/** The AWK variables handed to extensions. */
trait VariableManager
