package com.daldatix.utils.common.crypto

import scala.util.{Success, Try}

/**
 * Noop cipher service that do not encrypt or decrypt (return empty string).
 *
 * Useful for limited or test environments.
 */
object NoopDaldatixCipher extends VersionedDaldatixCipher {

	/**
	 * Version of the cipher service
	 */
	override def version: String = "NOOP"

	/**
	 * Encrypt the message to string
	 *
	 * @param message Message to encrypt
	 */
	override def encrypt(message: String): Try[String] = Success("")

	/**
	 * Decrypt the message to string
	 *
	 * @param message Message to decrypt
	 */
	override def decrypt(message: String) = Success("")
}
