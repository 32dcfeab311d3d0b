package com.daldatix.ssh.utils

import java.security.KeyPair

import org.apache.sshd.client.SshClient
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.common.session.SessionContext

import scala.collection.mutable

object ClientKeyPairProvider {
  /**
    * Returns a client side key manager for the SshdConnector.
    *
    * @return <code>KeyPairProvider</code> instance that contains no identities.
    */
  def empty(): KeyPairProvider = new KeyPairProvider() {

    def loadKeys(session: SessionContext): java.lang.Iterable[KeyPair] = {
      return java.util.Collections.emptyList[KeyPair]()
    }

  }
}

/**
 * The started sshd clients that every session is opened with, one per session idle timeout, made on first use and
 * kept for the life of the program.
 */
object SshdConnector {
  private val clients = mutable.Map[Long, SshClient]()

  def getClient(sessionIdleTimeout: Long): SshClient = clients.synchronized {
    clients.getOrElseUpdate(sessionIdleTimeout, {
      val client = SshClientFactory.createSshClient(sessionIdleTimeout)
      client.start()
      client
    })
  }
}
