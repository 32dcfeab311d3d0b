/*
 * Copies files from a device over SSH. `connect` must complete first: it stores the session, which
 * `copy` reads and `disconnect` closes. The session is volatile because each operation runs in its
 * own Future. The SFTP transfer client is created lazily on first use and is guarded by this
 * object's lock, as is its closing. SCP downloads use a fresh client on each call and learn which
 * files arrived from transfer events.
 */
package com.daldatix.commands.connectors.copy

import java.nio.file.{Files, NoSuchFileException, Path, Paths}
import java.nio.file.attribute.PosixFilePermission
import java.util

import com.daldatix.apidata.collector.clients.{SshCredentials, SshKeyCredentials, SshUsernamePasswordCredentials}
import com.daldatix.commands.remote.CopyOperation.{CopyOperationProtocol, Scp}
import com.daldatix.commands.remote.CopyOperationEntry
import com.daldatix.ssh.SshAuthenticationFailureException
import com.daldatix.ssh.utils.{SshClientConfiguration, SshFactory, SshServerKeyVerifier, UsernamePasswordCredentials, SshKeyCredentials => JSshKeyCredentials}
import com.daldatix.ssh.utils.transfer.SftpFileTransfer.SftpOptions
import com.daldatix.ssh.utils.transfer.SftpFileTransferClient
import com.daldatix.utils.common.StringHelper
import com.daldatix.utils.common.UsingAutoCloseable.using
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.logging.DeviceLogging
import com.typesafe.config.ConfigFactory
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.session.Session
import org.apache.sshd.scp.client.{ScpClient, ScpClientCreator}
import org.apache.sshd.scp.common.ScpTransferEventListener
import org.apache.sshd.scp.common.ScpTransferEventListener.FileOperation
import org.apache.sshd.sftp.client.SftpClientFactory

import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try
import scala.util.control.NonFatal

/**
 * Copies files from a device over one authenticated SSH session: with SFTP, or with SCP when the operation asks for it.
 * Remote paths are mirrored under the target folder (remote `/logs/a.log` lands in `<target>/logs/a.log`).
 */
class SshFileCopyClient(val host: String, val port: Int, ec: ExecutionContext) extends DeviceLogging {

  import SshFileCopyClient._

  private implicit val executionContext: ExecutionContext = ec

  @volatile private var session: Option[ClientSession] = None
  private var sftp: Option[SftpFileTransferClient] = None

  /**
   * Opens the session with the first credentials that log in; like the SSH connector, the next credentials are tried
   * only after an authentication failure.
   */
  def connect(credentials: Set[SshCredentials]): Future[ClientConnectionStatus] = Future {
    // The stream is lazy, so sessions are opened only until one attempt is picked.
    val attempts = credentials.toStream.map(c => Try(openSession(c)))
    // The first attempt that is not an authentication failure wins, even if it failed in another
    // way. For credentials [A: wrong password, B: timeout, C], B's timeout is chosen and C is
    // never tried. When every attempt fails authentication, the last one is used.
    val chosen = attempts.find(!_.failed.toOption.exists(_.isInstanceOf[SshAuthenticationFailureException])).orElse(attempts.lastOption)
    // An empty credential set throws here, and a chosen failure is rethrown by `.get`; either way
    // the returned future fails.
    session = Some(chosen.getOrElse(throw new IllegalArgumentException("No credentials")).get)
    CopyClientConnected
  }

  def disconnect(): Future[ClientConnectionStatus] = Future {
    synchronized {
      sftp.foreach(_.close())
      sftp = None
    }
    // `close(true)` closes the session at once, without waiting for pending traffic.
    session.foreach(_.close(true))
    session = None
    CopyClientDisconnected
  }

  /**
   * Copies each entry (its source formatted with the variables) into the target folder and deletes the copied remote
   * files of `deleteOnCopy` entries. Fails when a mandatory entry copies nothing; other entries that fail are skipped.
   *
   * @return the remote path of each copied file and its local copy
   */
  def copy(entries: Seq[CopyOperationEntry], target: Path, vars: Map[String, String], protocol: Option[CopyOperationProtocol]): Future[Map[Path, Path]] = Future {
    val current = session.getOrElse(throw new IllegalStateException(s"Not connected to $host:$port"))
    entries.foldLeft(Map.empty[Path, Path]) { (copied, entry) =>
      // A variable missing from `vars` fails the whole copy, even for an entry that is not
      // mandatory.
      val source = StringHelper.format(entry.source, vars).get
      // Only entries that are not mandatory have their errors logged and replaced by an empty
      // result; errors of mandatory entries propagate.
      val files = Try(download(current, source, target, entry.recursive, protocol)).recover {
        case NonFatal(e) if !entry.mandatory =>
          deviceLog(host).warn(s"Failed to copy $source from $host:$port", e)
          Map.empty[Path, Path]
      }.get
      if (files.isEmpty && entry.mandatory) throw new NoSuchFileException(s"$host:$source", null, "mandatory entry matched no file")
      // Each deleting entry opens its own SFTP client, removes the remote paths that were copied
      // and closes the client; with nothing copied, nothing is removed.
      if (entry.deleteOnCopy) using(SftpClientFactory.instance().createSftpClient(current))(c => files.keys.foreach(f => c.remove(f.toString)))
      // If two entries copy the same remote path, the later local copy replaces the earlier one in
      // the result.
      copied ++ files
    }
  }

  private def download(current: ClientSession, source: String, target: Path, recursive: Boolean, protocol: Option[CopyOperationProtocol]): Map[Path, Path] =
    protocol match {
      case Some(Scp) => scpDownload(current, source, target, recursive)
      // SFTP is used unless SCP is asked for explicitly, including when no protocol is given.
      case _ => sftpClient(current).download(source, target, recursive, SftpOptions.ReplaceExisting)
    }

  private def sftpClient(current: ClientSession): SftpFileTransferClient = synchronized {
    sftp.getOrElse {
      val client = new SftpFileTransferClient(current)
      sftp = Some(client)
      client
    }
  }

  private def scpDownload(current: ClientSession, source: String, target: Path, recursive: Boolean): Map[Path, Path] = {
    // For `/logs/a.log` the remote folder is `/logs`; a source with no parent gives an empty
    // folder, and files land directly under the target.
    val remoteFolder = Option(Paths.get(source).getParent).map(_.toString).getOrElse("")
    val localFolder = Files.createDirectories(Paths.get(target.toString, remoteFolder))
    val received = mutable.Map[Path, Path]()
    val listener = new ScpTransferEventListener {
      override def startFileEvent(s: Session, op: FileOperation, file: Path, length: Long, perms: util.Set[PosixFilePermission]): Unit =
        // The local path is mapped back to its remote path: `<target>/logs/a.log` relativizes to
        // `a.log` and resolves to `/logs/a.log`.
        if (op == FileOperation.RECEIVE) received.synchronized(received += Paths.get(remoteFolder).resolve(localFolder.relativize(file)) -> file)
    }
    // The target is always treated as a folder; recursion is added only for recursive entries.
    val options = ScpClient.Option.TargetIsDirectory +: (if (recursive) Seq(ScpClient.Option.Recursive) else Nil)
    ScpClientCreator.instance().createScpClient(current, listener).download(source, localFolder, options: _*)
    received.synchronized(received.toMap)
  }

  private def openSession(credentials: SshCredentials): ClientSession = {
    val sshCredentials = credentials match {
      case c: SshUsernamePasswordCredentials => UsernamePasswordCredentials(c.username, c.password)
      case c: SshKeyCredentials => JSshKeyCredentials(c.username, c.key, c.passphrase)
    }
    // A verifier with no known keys accepts any host key; the connect timeout is passed in two
    // places.
    sessionFactory.createClientSession(SshClientConfiguration(host, port, sshCredentials, new SshServerKeyVerifier(Nil), Nil,
      ConnectTimeout.toMillis, SessionIdleTimeout.toMillis, ConnectTimeout.toMillis))
  }
}

object SshFileCopyClient {
  /**
   * Has the same signature as `build`, so `SshFileCopyClient.build` can be passed where this
   * builder is expected.
   */
  type SshFileCopyClientBuilder = (String, Int, ExecutionContext) => SshFileCopyClient

  private val ConnectTimeout = 30.seconds
  /**
   * How long an open copy session may stay idle.
   */
  private val SessionIdleTimeout = 10.minutes
  // copy sessions filter no shell output, so the default settings do
  private lazy val sessionFactory = new SshFactory(new TypesafeConfiguration(ConfigFactory.empty()))

  def build(host: String, port: Int, ec: ExecutionContext): SshFileCopyClient = new SshFileCopyClient(host, port, ec)

  sealed trait ClientConnectionStatus

  case object CopyClientConnected extends ClientConnectionStatus

  case object CopyClientDisconnected extends ClientConnectionStatus

  case class CopyClientConnectionFailure(message: String, cause: Option[Throwable]) extends ClientConnectionStatus
}
