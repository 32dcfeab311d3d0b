package com.daldatix.utils.common.crypto

import spray.json.DefaultJsonProtocol._
import spray.json._

import scala.util.Try

/**
 * Cipher service trait for encrypting and decrypting of data
 */
trait DaldatixCipher {
	/**
	 * Encrypt the message to string
	 *
	 * @param message Message to encrypt
	 */
	def encrypt(message: String): Try[String]

	/**
	 * Decrypt the message to string
	 *
	 * @param message Message to decrypt
	 */
	def decrypt(message: String): Try[String]
}

/**
 * Versioned cipher service used for encrypting and decrypting of data
 */
trait VersionedDaldatixCipher extends DaldatixCipher {
	/**
	 * Version of the cipher service
	 */
	def version: String
}

object RootDaldatixCipher {
	private[crypto] val JSON_FIELD_VERSION = "v"
	private[crypto] val JSON_FIELD_ENCRYPTED = "e"

	/**
	 * Create new root cipher service for encrypting and decrypting objects with version
	 *
	 * @param encryptor Current encryptor with version
	 * @param decryptors Decryptors with versions to decrypt
	 */
	def apply(encryptor: VersionedDaldatixCipher, decryptors: VersionedDaldatixCipher*): RootDaldatixCipher = {
		// make sure no more than one decryptor per any given version
		val versionToDecryptor = decryptors
			.groupBy(_.version)
			.mapValues(seq => {
			// view.force makes mapValues strict, so duplicate versions fail construction instead
			// of failing on every lookup.
			if (seq.size == 1) {
				seq.head
			} else {
				throw new IllegalArgumentException(s"More than one decryptor of version ${seq.head.version} was given")
			}
		})
			.view.force

		// Messages from the encryptor decrypt only if a decryptor with the same version was also
		// passed.
		new RootDaldatixCipher(encryptor, versionToDecryptor)
	}

	case class EncryptedMessage(version: String, encrypted: String)
}

/**
 * Root cipher service for encrypting and decrypting objects with version
 *
 * @param encryptor Current encryptor with version
 * @param versionToDecryptor Decryptors with versions to decrypt
 */
class RootDaldatixCipher(encryptor: VersionedDaldatixCipher,
                       versionToDecryptor: Map[String, VersionedDaldatixCipher]) extends DaldatixCipher {
	import RootDaldatixCipher._
	/**
	 * Writes compact JSON with short keys, e.g. {"v":"NOOP","e":""}.
	 */
	implicit val encryptedMessageFormat = jsonFormat(EncryptedMessage, JSON_FIELD_VERSION, JSON_FIELD_ENCRYPTED)

	override def encrypt(message: String): Try[String] = {
		encryptor.encrypt(message)
			.map(encrypted => EncryptedMessage(encryptor.version, encrypted).toJson.compactPrint)
	}

	override def decrypt(message: String): Try[String] = {
		// Malformed JSON or a missing field fails here, before any decryptor runs.
		Try(message.parseJson.convertTo[EncryptedMessage])
			.flatMap(encryptedMessage => {
			val decryptor = versionToDecryptor
				.getOrElse(encryptedMessage.version, throw new UnsupportedOperationException(s"Cannot decrypt message of version '${encryptedMessage.version}'"))

			decryptor.decrypt(encryptedMessage.encrypted)
		})
	}
}
