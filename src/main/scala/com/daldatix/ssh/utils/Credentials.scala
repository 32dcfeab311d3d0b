package com.daldatix.ssh.utils

/**
 * Credentials to log into a device with; the privileged password, when present, opens the device's privileged mode.
 */
trait Credentials {
  def username: String
  def privilegedPassword: Option[String]
}

/**
 * Sealed, so the compiler can check matches over credential kinds.
 */
sealed trait SshCredentials extends Credentials {
  def username: String
  def privilegedPassword: Option[String]
}

final case class UsernamePasswordCredentials(username: String, password: String, privilegedPassword: Option[String] = None)
  extends SshCredentials

/**
 * @param key the private key: its text (PEM or OpenSSH), or the path of a file holding it
 * @param passphrase the passphrase of an encrypted key; empty or null for a plain one
 */
final case class SshKeyCredentials(username: String, key: String, passphrase: String, privilegedPassword: Option[String] = None)
  extends SshCredentials
