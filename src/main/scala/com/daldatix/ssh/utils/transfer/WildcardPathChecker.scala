package com.daldatix.ssh.utils.transfer

object WildcardPathChecker {
  private val GlobCharacters = "*?[{"

  /**
   * True when the path holds a glob character (`* ? [ {`).
   */
  def hasWildcard(path: String): Boolean = path.exists(GlobCharacters.indexOf(_) >= 0)
}
