package com.daldatix.commands.knowledge

import com.daldatix.utils.common.filesystem.FileUtils

import scala.util.{Failure, Success, Try}

/**
 * Read knowledge files from disk
 */
class KnowledgeReader {
  /**
   * Reads the file at path given.
   * @param path The path to read.
   * @return The contents of the file found in the path given. Fails in case more than one file exist in the given path (recursively).
   */
  def readFile(path: String): Try[String] = {
    // Errors thrown while walking the tree become a Failure; flatten merges them with the explicit
    // Failures below.
    Try {
      // No file filter is used, so the path must hold exactly one file.
      val fileContents = FileUtils.walkFileTreeAndParse(path, (_, contents) => contents, _ => true)

      if (fileContents.isEmpty) {
        Failure(new Exception(s"Couldn't find any file in path: $path"))
      } else if (fileContents.size > 1) {
        Failure(new Exception(s"Found more than one file in path: $path"))
      } else {
        Success(fileContents.head)
      }
    } flatten
  }
}
