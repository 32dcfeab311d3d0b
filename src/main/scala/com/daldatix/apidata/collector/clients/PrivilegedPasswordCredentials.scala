package com.daldatix.apidata.collector.clients

import com.daldatix.apidata.crypto.SymmetricEncryption

/**
  * Store credentials for to use for privileged password
  * @param id credentials id
  * @param password privileged password
  * @param description description of the credentials
  */
case class PrivilegedPasswordCredentials(id: Option[Long], password: String, description: String) extends Credentials {
  /**
   * Type tag that marks these credentials as the privileged-password kind.
   */
  override def `type`: String = Credentials.PrivilegedPassword

  /**
   * Returns a new instance whose password holds the base64 ciphertext; id and description are kept
   * unchanged.
   */
  override def encrypted(encrypter: SymmetricEncryption): PrivilegedPasswordCredentials = {
    PrivilegedPasswordCredentials(id, encrypter.encryptToBase64(password), description)
  }

  /**
   * Expects the password to be base64 ciphertext as produced by encrypted.
   */
  override def decrypted(decrypter: SymmetricEncryption): PrivilegedPasswordCredentials = {
    PrivilegedPasswordCredentials(id, decrypter.decryptBase64(password), description)
  }
}

object PrivilegedPasswordCredentials {
  /**
   * Builds credentials without an id; description defaults to empty.
   */
  def apply(password: String, description: String = "") = new PrivilegedPasswordCredentials(id = None, password, description)
}
