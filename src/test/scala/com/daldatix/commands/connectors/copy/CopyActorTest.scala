/*
 * Runs copy steps through a copy connector connected to the SSH test device, once over SFTP and
 * once over SCP. It checks where each remote file lands, the per-protocol metric name, deletion on
 * copy, and the failure when a mandatory entry matches nothing.
 */
package com.daldatix.commands.connectors.copy

import java.net.URI
import java.nio.file.{Files, Path}

import com.daldatix.commands.connectors.copy.CopyActor.{CopyConnectionDetails, CopyProtocol}
import com.daldatix.commands.connectors.messages.{ConnectorExecutionFailed, ConnectorExecutionSucceeded}
import com.daldatix.commands.connectors.{ConnectorRef, ConnectorsTestKit}
import com.daldatix.commands.remote.CopyOperation.{CopyOperationProtocol, Scp, Sftp}
import com.daldatix.commands.remote.{CopyOperationEntry, UndesignatedCopyOperation}
import com.daldatix.ssh.utils.SshTestDevice
import org.junit.Assert._
import org.junit.Test

class CopyActorTest extends ConnectorsTestKit {

  /**
   * Connected while the test instance is built, so every copy goes through an established
   * connection.
   */
  private val copier = connected(new ConnectorRef(CopyProtocol, system.actorOf(CopyActor.props(sshConfiguration(), measurer, SshFileCopyClient.build))),
    CopyConnectionDetails(Set(sshCredentials)))

  private def copy(protocol: CopyOperationProtocol, target: Path, entries: CopyOperationEntry*) =
    // designate fixes the local target folder. The map dir -> logs fills @dir@ in the entry paths.
    await(copier.execute(UndesignatedCopyOperation(entries, Some(protocol)).designate(target.toUri), "backup", Map("dir" -> "logs"), Map()))

  @Test
  def copyStepsDownloadIntoTheirTarget(): Unit = {
    val remote = Files.write(Files.createDirectories(SshTestDevice.root.resolve("copy")).resolve("x.cfg"), "x".getBytes)
    for (protocol <- Seq(Sftp, Scp)) {
      val target = Files.createTempDirectory("copy")
      val result = copy(protocol, target, CopyOperationEntry("/@dir@/*.log", mandatory = true, deleteOnCopy = false, recursive = false),
        CopyOperationEntry("copy/x.cfg", mandatory = false, deleteOnCopy = protocol == Scp, recursive = false))
      assertEquals(Map("/logs/a.log" -> target.resolve("logs/a.log").toUri, "/logs/b.log" -> target.resolve("logs/b.log").toUri,
        "copy/x.cfg" -> target.resolve("copy/x.cfg").toUri), result.asInstanceOf[ConnectorExecutionSucceeded[Map[String, URI]]].result)
      assertEquals("logs/a.log", new String(Files.readAllBytes(target.resolve("logs/a.log"))))
      // Metric names take the form copy-operation:<protocol>:<step name>.
      assertTrue(measurer.registry.getNames.contains(s"copy-operation:${protocol.name}:backup"))
    }
    assertFalse("deleted on copy", Files.exists(remote))

    // a mandatory entry that matches nothing fails the step
    val missing = copy(Sftp, Files.createTempDirectory("copy"), CopyOperationEntry("none.txt", mandatory = true, deleteOnCopy = false, recursive = false))
    // The failure reason names the protocol and host:port, not the missing file.
    assertEquals("Failed to execute sftp copy operation for 127.0.0.1:" + SshTestDevice.port, missing.asInstanceOf[ConnectorExecutionFailed].reason)
  }
}
