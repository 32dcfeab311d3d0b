package com.daldatix.utils.common.crypto.v1

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64

import com.daldatix.utils.common.crypto.VersionedDaldatixCipher
import javax.crypto.spec.{GCMParameterSpec, SecretKeySpec}
import javax.crypto.{Cipher, SecretKey}

import scala.util.Try

/**
 * Version 1 cipher: AES in GCM mode. A message encrypts to the Base64 text of a random 12-byte IV followed by the
 * ciphertext and its tag.
 *
 * @param key the AES key; a Failure here fails every call
 */
class DaldatixCipherV1(key: Try[SecretKey]) extends VersionedDaldatixCipher {
	import DaldatixCipherV1._

	override def version: String = "1"

	override def encrypt(message: String): Try[String] = key.flatMap(k => Try {
		val iv = new Array[Byte](IV_SIZE_IN_BYTES)
		random.nextBytes(iv)
		val cipher = Cipher.getInstance(TRANSFORMATION)
		cipher.init(Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(TAG_SIZE_IN_BITS, iv))
		val encrypted = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8))
		Base64.getEncoder.encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array())
	})

	override def decrypt(message: String): Try[String] = key.flatMap(k => Try {
		val bytes = Base64.getDecoder.decode(message)
		val cipher = Cipher.getInstance(TRANSFORMATION)
		cipher.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(TAG_SIZE_IN_BITS, bytes, 0, IV_SIZE_IN_BYTES))
		new String(cipher.doFinal(bytes, IV_SIZE_IN_BYTES, bytes.length - IV_SIZE_IN_BYTES), StandardCharsets.UTF_8)
	})
}

object DaldatixCipherV1 {
	private val TRANSFORMATION = "AES/GCM/NoPadding"
	private val IV_SIZE_IN_BYTES = 12
	private val TAG_SIZE_IN_BITS = 128
	private lazy val random = new SecureRandom()

	/**
	 * Environment variable of the Base64 AES key (16, 24 or 32 bytes). No key is kept in the code, nor in the
	 * configuration, which is logged.
	 */
	val KEY_VARIABLE = "CRYPTO_V1_KEY"

	/**
	 * The cipher with the key of the environment. Without a key every call fails.
	 */
	lazy val default: VersionedDaldatixCipher = new DaldatixCipherV1(key(sys.env.get(KEY_VARIABLE)))

	def key(base64: Option[String]): Try[SecretKey] =
		Try(new SecretKeySpec(Base64.getDecoder.decode(base64.getOrElse(throw new IllegalStateException(s"No $KEY_VARIABLE given"))), "AES"))
}
