/*
 * Wraps Int bit masks: hasFlag is true only when every bit of test is set, and | ORs two masks.
 */
package com.daldatix.ssh.utils

trait Flags{
	type Flag = Flags.FlagValue
}

object Flags {

	case class FlagValue(value: Int) {
		def hasFlag(test: FlagValue) : Boolean = {
			(value & test.value) == test.value
		}
		def |(other: FlagValue): FlagValue = {
			FlagValue(value | other.value)
		}
	}
}
