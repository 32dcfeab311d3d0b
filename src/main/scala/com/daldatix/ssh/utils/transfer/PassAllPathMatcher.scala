/*
 * Path matcher that accepts every path.
 */
package com.daldatix.ssh.utils.transfer

import java.nio.file.{Path, PathMatcher}

object PassAllPathMatcher extends PathMatcher {
  override def matches(path: Path): Boolean = true
}
