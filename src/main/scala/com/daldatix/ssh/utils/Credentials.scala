package com.daldatix.ssh.utils

/**
 * Sealed, so the compiler can check matches over credential kinds.
 */
sealed trait SshCredentials {
  def username: String
  def privilegedPassword: Option[String]
}
