/*
 * Copies files between the local disk and an SSH server over SFTP, opening both a raw SFTP client
 * for streaming bytes and an SFTP-backed NIO file system for listing and glob matching from the
 * one session. A download first lists remote regular files, optionally narrowed by a glob. It then
 * streams each file into a local path that mirrors its remote path and returns a map from remote
 * to local paths. An upload streams one local file into a remote directory. Both handles are
 * opened at construction and released together by close.
 */
package com.daldatix.ssh.utils.transfer

import java.io.Closeable
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file._
import java.util.function.BiPredicate

import com.daldatix.ssh.utils.transfer.SftpFileTransfer.SftpOptions.SftpOption
import com.daldatix.utils.common.UsingAutoCloseable.using
import com.typesafe.scalalogging.StrictLogging
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.sftp.client.SftpClientFactory

import scala.collection.JavaConverters._
import scala.util.Try

class SftpFileTransferClient(val session: ClientSession) extends Closeable with StrictLogging {
  private val sftpClient                 = SftpClientFactory.instance().createSftpClient(session)
  private val sftpFileSystem: FileSystem = SftpClientFactory.instance().createSftpFileSystem(session)

  def download(remote: String, local: Path, recursive: Boolean, options: SftpOption*): Map[Path, Path] = {
    // Remote absolute paths are mirrored under local: /home/u/a.txt with local /tmp/dl becomes
    // /tmp/dl/home/u/a.txt, while one normalizing to /tmp/etc/x is skipped.
    val localRoot = Paths.get(local.toString, local.getFileSystem.getSeparator).toAbsolutePath.normalize()
    // Files are downloaded one at a time; if a copy throws, it escapes the fold, so files already
    // written stay on disk but no map is returned.
    listFiles(remote, recursive).foldLeft(Map[Path, Path]()) {
      case (acc, remoteFilePath) ⇒ {
        val localPath = Paths.get(local.toString, remoteFilePath.toString)
        if (isWithin(localRoot, localPath)) {
          acc ++ downloadFile(remoteFilePath, localPath, options)
        } else {
          logger.warn(s"Skipping remote file $remoteFilePath: local path $localPath is outside of $localRoot")
          acc
        }
      }
    }
  }

  /**
   * Path.startsWith compares whole name elements, so /tmp/dlx is not within /tmp/dl.
   */
  private def isWithin(root: Path, path: Path): Boolean =
    path.toAbsolutePath.normalize().startsWith(root)

  def downloadFile(remote: Path, local: Path, options: Seq[SftpOption]): Map[Path, Path] = {
    // Missing parent directories are created so deeply mirrored paths can be written.
    if (!local.getParent.toFile.exists()) {
      local.getParent.toFile.mkdirs()
    }

    using(sftpClient.read(remote.toString)) { inputStream ⇒
      // Throws if local already exists unless options include REPLACE_EXISTING.
      Files.copy(inputStream, local, options: _*)
    }

    // A one-entry map lets download merge results with ++.
    Map[Path, Path](remote → local)
  }

  /**
   * Example: local /tmp/a.txt with remote /up is written to /up/a.txt.
   */
  def upload(local: Path, remote: Path): Unit = {
    // The file keeps its local name inside the remote directory.
    val remoteDestination = remote.resolve(local.getFileName).toString
    using(sftpClient.write(remoteDestination)) { outputStream ⇒
      Files.copy(local, outputStream)
    }
  }

  def listFiles(remote: String, recursive: Boolean): Iterator[Path] = {
    val (remoteRootPath, pathMatcher, findDepth) = listFilesParameters(remote, recursive)
    // Directories are walked but never returned, since only regular files pass; with FOLLOW_LINKS,
    // a link to a file counts as that file.
    val filePredicate: BiPredicate[Path, BasicFileAttributes] = (path: Path, attributes: BasicFileAttributes) ⇒ {
      pathMatcher.matches(path) && attributes.isRegularFile
    }

    // Files.find is lazy, so the remote walk runs only as the iterator is consumed.
    Files.find(remoteRootPath, findDepth, filePredicate, FileVisitOption.FOLLOW_LINKS).iterator().asScala
  }

  private def listFilesParameters(remote: String, recursive: Boolean): (Path, PathMatcher, Int) = {
    // Recursive search is unbounded; otherwise depth is the glob's segment count, or 1 for a plain
    // path.
    def recursiveOrElse(defaultDepth: Int): Int = if (recursive) Integer.MAX_VALUE else defaultDepth
    if (WildcardPathChecker.hasWildcard(remote)) {
      val (remoteRoot, remoteGlob) = remote.split(sftpFileSystem.getSeparator).span(!WildcardPathChecker.hasWildcard(_))
      def concat(segments: Array[String]): String = Paths.get(sftpFileSystem.getSeparator, segments: _*).toString
      (sftpFileSystem.getPath(concat(remoteRoot)), sftpFileSystem.getPathMatcher(s"glob:${concat(remoteRoot ++ remoteGlob)}"), recursiveOrElse(remoteGlob.length))
    } else {
      (sftpFileSystem.getPath(remote), PassAllPathMatcher, recursiveOrElse(1))
    }
  }

  override def close(): Unit = {
    // Close failures are logged and swallowed.
    Try(sftpClient.close()).failed.foreach(e ⇒ logger.debug("Failed to close SFTP client", e))
    // Each close runs in its own Try, so a failure closing the client never stops the file system
    // from closing.
    Try(sftpFileSystem.close()).failed.foreach(e ⇒ logger.debug("Failed to close SFTP file system", e))
  }
}
