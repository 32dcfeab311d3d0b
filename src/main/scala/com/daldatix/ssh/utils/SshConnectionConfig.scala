/*
 * Holds the settings for one SSH connection as a case class; the companion adds an apply that
 * takes the pty settings as a java.util.List and converts them to the Seq the case class stores.
 */
package com.daldatix.ssh.utils

import com.daldatix.ssh.FileTransferProtocol
import java.util
import scala.collection.JavaConverters._

case class SshConnectionConfig(
	host: String,
	port: Int,
	user: String,
	password: String,
	privateKey: String,
	privateKeyPassphrase: String,
	sshkeyVerifier: SshServerKeyVerifier,
	ptyConfigurations: Seq[SshPtyConfiguration],
	maxConnTime: Long,
	fileTransferProtocol: FileTransferProtocol)

object SshConnectionConfig {
	def apply(
		host: String,
		port: Int,
		user: String,
		password: String,
		privateKey: String,
		privateKeyPassphrase: String,
		sshkeyVerifier: SshServerKeyVerifier,
		ptyConfigurations: util.List[SshPtyConfiguration],
		maxConnTime: Long,
		fileTransferProtocol: FileTransferProtocol): SshConnectionConfig =
			// asScala wraps the Java list rather than copying it, so later changes to that list
			// show in ptyConfigurations.
			new SshConnectionConfig(
				host, port, user, password, privateKey, privateKeyPassphrase, sshkeyVerifier,
		    	ptyConfigurations.asScala, maxConnTime, fileTransferProtocol)
}
