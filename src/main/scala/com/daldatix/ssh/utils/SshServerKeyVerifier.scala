package com.daldatix.ssh.utils

import java.net.SocketAddress
import java.security.PublicKey

import org.apache.sshd.client.keyverifier.ServerKeyVerifier
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.config.keys.PublicKeyEntry

/**
 * Checks the host key a device offers against the known keys, OpenSSH public key lines ("type base64 [comment]").
 * With no known keys any key is accepted. Remembers the key last offered and whether it passed, so a failed login can
 * be told apart from a rejected host.
 */
class SshServerKeyVerifier(knownKeys: Seq[String]) extends ServerKeyVerifier {
  @volatile private var lastVerified: String = _
  @volatile private var verifiedSuccessfully = false

  override def verifyServerKey(clientSession: ClientSession, remoteAddress: SocketAddress, serverKey: PublicKey): Boolean = {
    lastVerified = PublicKeyEntry.toString(serverKey)
    verifiedSuccessfully = knownKeys.isEmpty || knownKeys.exists(_.trim.split("\\s+").take(2).mkString(" ") == lastVerified)
    verifiedSuccessfully
  }

  /**
   * False until a key has been offered and accepted.
   */
  def getVerifiedSuccessfully(): Boolean = verifiedSuccessfully

  /**
   * The key last offered as an OpenSSH public key line, or null.
   */
  def getLastVerified(): String = lastVerified
}
