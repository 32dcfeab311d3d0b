/*
 * Wraps parsed data of any type as a collector result.
 */
package com.daldatix.commands.parsing

case class BackupParserResult[A](
                          data: A
                          ) extends CollectorParserResult {

  /**
   * Carries no dynamic variables, so this map is always empty.
   */
  override def dynamicVariables: Map[String, Set[String]] = Map.empty
}
