/*
 * Holds the default destination folder, "./", and the configuration key naming it.
 */
package com.daldatix.commands.connectors.copy

case class CopyConfiguration()

object CopyConfiguration {
  val DESTINATION_FOLDER = "./"
  val DEST_FOLDER_KEY = "destFolder"
}
