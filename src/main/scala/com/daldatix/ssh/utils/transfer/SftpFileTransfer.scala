/*
 * Aliases java.nio CopyOption as SftpOption and names two standard options: replacing an existing
 * target and copying file attributes.
 */
package com.daldatix.ssh.utils.transfer

import java.nio.file.StandardCopyOption

object SftpFileTransfer {
  object SftpOptions {
    type SftpOption = java.nio.file.CopyOption
    val ReplaceExisting: SftpOption = StandardCopyOption.REPLACE_EXISTING
    val PreserveAttributes: SftpOption = StandardCopyOption.COPY_ATTRIBUTES
  }
}
