package com.daldatix.utils.common.filesystem

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}

import scala.collection.JavaConverters._

object FileUtils {

  /**
   * Reads every regular file under root (recursively; root may be a single file) that passes the filter, as UTF-8
   * text, and parses it. A missing root gives no result.
   *
   * @param parse gets the path of the file and its text
   */
  def walkFileTreeAndParse[T](root: String, parse: (Path, String) => T)(filter: Path => Boolean): Set[T] = {
    val rootPath = Paths.get(root)
    if (!Files.exists(rootPath)) {
      Set.empty
    } else {
      val files = Files.walk(rootPath)
      try {
        files.iterator.asScala
          .filter(path => Files.isRegularFile(path) && filter(path))
          .map(path => parse(path, new String(Files.readAllBytes(path), StandardCharsets.UTF_8)))
          .toSet
      } finally {
        files.close()
      }
    }
  }

  /**
   * The same in one parameter list (the implicit only keeps the two forms apart after erasure).
   */
  def walkFileTreeAndParse[T](root: String, parse: (Path, String) => T, filter: Path => Boolean)
                             (implicit separate: DummyImplicit): Set[T] =
    walkFileTreeAndParse(root, parse)(filter)
}
