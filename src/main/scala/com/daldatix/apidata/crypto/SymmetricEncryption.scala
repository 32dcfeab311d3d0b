package com.daldatix.apidata.crypto

/**
 * A symmetric cipher for secrets kept in credentials: what encryptToBase64 gives, decryptBase64 takes back.
 */
trait SymmetricEncryption {
  def encryptToBase64(plain: String): String

  def decryptBase64(cipherBase64: String): String
}
