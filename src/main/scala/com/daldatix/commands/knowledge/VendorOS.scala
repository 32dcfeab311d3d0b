/*
 * Pairs a vendor string with an OS string as a value with structural equality.
 */
package com.daldatix.commands.knowledge

case class VendorOS(vendor: String, os: String)
