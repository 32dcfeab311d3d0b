/*
 * Holds a collector command's metadata DSL text and, per step, its remote-operation and parser DSL
 * text.
 */
package com.daldatix.commands.dsl

private[dsl] case class ParsedCollectorCommandDsl(metadataDsl: String, stepsDsl: Seq[StepDsl])

private[dsl] case class StepDsl(remoteOperationName: String, remoteOperationDsl: String, parserName: String, parserDsl: String)
