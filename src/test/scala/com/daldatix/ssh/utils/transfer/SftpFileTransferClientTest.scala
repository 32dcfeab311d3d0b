package com.daldatix.ssh.utils.transfer

import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.daldatix.ssh.utils.SshTestDevice._
import com.daldatix.ssh.utils.{SshFactory, UsernamePasswordCredentials}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.typesafe.config.ConfigFactory
import org.apache.sshd.common.session.helpers.AbstractConnectionService
import org.junit.Assert._
import org.junit.Test

class SftpFileTransferClientTest {

  @Test
  def downloadsAFolderRecursively(): Unit = {
    val session = new SshFactory(new TypesafeConfiguration(ConfigFactory.load()))
      .createClientSession(sessionConfiguration(UsernamePasswordCredentials(User, Password)))
    val client = new SftpFileTransferClient(session)
    def download(remote: String, recursive: Boolean): Map[String, String] = {
      val local = Files.createTempDirectory("sftp")
      client.download(remote, local, recursive).map { case (r, l) =>
        assertEquals(r.toString, "/" + new String(Files.readAllBytes(l), StandardCharsets.UTF_8))
        r.toString -> local.relativize(l).toString
      }
    }
    try {
      assertEquals(Set("/logs/a.log", "/logs/b.log", "/logs/c.txt", "/logs/old/d.log"), download("/logs", recursive = true).keySet)
    } finally {
      client.close()
      // every SFTP channel of the client closes, though not at once
      def openChannels = session.getService(classOf[AbstractConnectionService]).getChannels
      val closedBy = System.currentTimeMillis() + 5000
      while (!openChannels.isEmpty && System.currentTimeMillis() < closedBy) Thread.sleep(50)
      assertTrue(openChannels.isEmpty)
      session.close(true)
    }
  }
}
