package com.daldatix.ssh.utils

import java.security.KeyPair

import org.apache.sshd.common.keyprovider.KeyPairProvider

object ClientKeyPairProvider {
  /**
    * Returns a client side key manager for the SshdConnector.
    *
    * @return <code>KeyPairProvider</code> instance that contains no identities.
    */
  def empty(): KeyPairProvider = new KeyPairProvider() {

    def loadKeys(): java.lang.Iterable[KeyPair] = {
      return null
    }

  }
}
