package com.daldatix.ssh.utils

import org.apache.sshd.client.auth.keyboard.UserInteraction
import org.apache.sshd.client.session.ClientSession

/**
 * Keyboard-interactive login: every prompt of the device is answered with the password.
 */
class PasswordUserInteraction(serverProps: SshClientConfiguration.ServerProperties, password: String) extends UserInteraction {

  override def interactive(session: ClientSession, name: String, instruction: String, lang: String,
                           prompt: Array[String], echo: Array[Boolean]): Array[String] = {
    logger(serverProps.address).debug(s"Answering ${prompt.length} keyboard-interactive prompt(s) of $serverProps")
    prompt.map(_ => password)
  }

  /**
   * A device asking for a new password is given none, which ends this login attempt.
   */
  override def getUpdatedPassword(session: ClientSession, prompt: String, lang: String): String = null
}
