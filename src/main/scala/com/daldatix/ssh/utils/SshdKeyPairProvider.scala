package com.daldatix.ssh.utils

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.security.KeyPair

import org.apache.sshd.common.NamedResource
import org.apache.sshd.common.config.keys.FilePasswordProvider
import org.apache.sshd.common.util.security.SecurityUtils

/**
 * A private key for public key login.
 *
 * @param key the key text (PEM or OpenSSH, recognised by its `-----BEGIN` line), or else the path of a file holding it
 * @param passphrase decrypts an encrypted key; empty or null for a plain one
 */
class SshdKeyPairProvider(key: String, passphrase: String) {

  def keyPair(): KeyPair = {
    val keyText = if (key.contains("-----BEGIN")) key else new String(Files.readAllBytes(Paths.get(key)), StandardCharsets.UTF_8)
    val passwordProvider = if (passphrase == null || passphrase.isEmpty) FilePasswordProvider.EMPTY else FilePasswordProvider.of(passphrase)
    val keys = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("ssh-key"),
      new ByteArrayInputStream(keyText.getBytes(StandardCharsets.UTF_8)), passwordProvider)
    if (keys == null || !keys.iterator().hasNext) throw new IllegalArgumentException("No private key found in the given key")
    keys.iterator().next()
  }
}
