package com.daldatix.apidata.collector.clients

import com.daldatix.apidata.crypto.SymmetricEncryption

/**
 * Credentials the collector uses to reach a device. The secrets can be turned into base64 ciphertext
 * and back; every other field is kept as it is.
 */
trait Credentials {
  /**
   * Which kind of credentials these are; one of the constants of the companion.
   */
  def `type`: String

  def description: String

  def encrypted(encrypter: SymmetricEncryption): Credentials

  def decrypted(decrypter: SymmetricEncryption): Credentials
}

object Credentials {
  val PrivilegedPassword = "privileged-password"
  val SshUsernamePassword = "ssh-username-password"
  val SshKey = "ssh-key"
  val SnmpV1 = "snmp-v1"
  val SnmpV2c = "snmp-v2c"
  val ApiKey = "api-key"
  val HttpBasicAuthentication = "http-basic-authentication"
}

/**
 * Credentials for SSH (and the copy connections over it).
 */
trait SshCredentials extends Credentials {
  def username: String

  /**
   * The password that enters the device's privileged mode, if any.
   */
  def privilegedPassword: Option[String]
}

/**
 * Credentials for HTTP(S) devices.
 */
trait HttpCredentials extends Credentials

case class SshUsernamePasswordCredentials(username: String,
                                          password: String,
                                          privilegedPassword: Option[String],
                                          description: String) extends SshCredentials {
  override def `type`: String = Credentials.SshUsernamePassword

  override def encrypted(encrypter: SymmetricEncryption): SshUsernamePasswordCredentials =
    copy(password = encrypter.encryptToBase64(password), privilegedPassword = privilegedPassword.map(encrypter.encryptToBase64))

  override def decrypted(decrypter: SymmetricEncryption): SshUsernamePasswordCredentials =
    copy(password = decrypter.decryptBase64(password), privilegedPassword = privilegedPassword.map(decrypter.decryptBase64))
}

/**
 * @param key        the private key (PEM text)
 * @param passphrase the passphrase of the key
 */
case class SshKeyCredentials(username: String,
                             key: String,
                             passphrase: String,
                             privilegedPassword: Option[String],
                             description: String) extends SshCredentials {
  override def `type`: String = Credentials.SshKey

  override def encrypted(encrypter: SymmetricEncryption): SshKeyCredentials =
    copy(key = encrypter.encryptToBase64(key), passphrase = encrypter.encryptToBase64(passphrase),
      privilegedPassword = privilegedPassword.map(encrypter.encryptToBase64))

  override def decrypted(decrypter: SymmetricEncryption): SshKeyCredentials =
    copy(key = decrypter.decryptBase64(key), passphrase = decrypter.decryptBase64(passphrase),
      privilegedPassword = privilegedPassword.map(decrypter.decryptBase64))
}

case class SnmpV1Credentials(community: String, description: String) extends Credentials {
  override def `type`: String = Credentials.SnmpV1

  override def encrypted(encrypter: SymmetricEncryption): SnmpV1Credentials = copy(community = encrypter.encryptToBase64(community))

  override def decrypted(decrypter: SymmetricEncryption): SnmpV1Credentials = copy(community = decrypter.decryptBase64(community))
}

case class SnmpV2cCredentials(community: String, description: String) extends Credentials {
  override def `type`: String = Credentials.SnmpV2c

  override def encrypted(encrypter: SymmetricEncryption): SnmpV2cCredentials = copy(community = encrypter.encryptToBase64(community))

  override def decrypted(decrypter: SymmetricEncryption): SnmpV2cCredentials = copy(community = decrypter.decryptBase64(community))
}

/**
 * An API key that HTTP requests carry. The description is kept out of the pattern (ApiKey(key)) and out
 * of equality.
 */
case class ApiKey(key: String)(val description: String = "") extends HttpCredentials {
  override def `type`: String = Credentials.ApiKey

  override def encrypted(encrypter: SymmetricEncryption): ApiKey = new ApiKey(encrypter.encryptToBase64(key))(description)

  override def decrypted(decrypter: SymmetricEncryption): ApiKey = new ApiKey(decrypter.decryptBase64(key))(description)
}

object ApiKey {
  // The DummyImplicit keeps its erasure apart from that of the case class's apply(key)(description).
  def apply(key: String, description: String)(implicit d: DummyImplicit): ApiKey = new ApiKey(key)(description)
}

/**
 * HTTP basic authentication. The description is kept out of the pattern
 * (HttpBasicAuthentication(username, password)) and out of equality.
 */
case class HttpBasicAuthentication(username: String, password: String)(val description: String = "")
  extends HttpCredentials {
  override def `type`: String = Credentials.HttpBasicAuthentication

  override def encrypted(encrypter: SymmetricEncryption): HttpBasicAuthentication =
    new HttpBasicAuthentication(username, encrypter.encryptToBase64(password))(description)

  override def decrypted(decrypter: SymmetricEncryption): HttpBasicAuthentication =
    new HttpBasicAuthentication(username, decrypter.decryptBase64(password))(description)
}

object HttpBasicAuthentication {
  // The DummyImplicit keeps its erasure apart from that of the case class's apply(username, password)(description).
  def apply(username: String, password: String, description: String)(implicit d: DummyImplicit): HttpBasicAuthentication =
    new HttpBasicAuthentication(username, password)(description)
}
