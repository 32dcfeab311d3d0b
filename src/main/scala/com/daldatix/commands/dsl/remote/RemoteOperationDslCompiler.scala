/*
 * Sets the contract for compilers that turn DSL text into a RemoteOperation and report their
 * output type as a TypeTag.
 */
package com.daldatix.commands.dsl.remote

import com.daldatix.commands.remote.RemoteOperation

import scala.reflect.runtime.universe._
import scala.util.Try

/**
 * Compile a string into a [[RemoteOperation]]
 */
trait RemoteOperationDslCompiler[A] {
  def compile(dsl: String): Try[RemoteOperation]
  def outputType: TypeTag[A]
}

object RemoteOperationDslCompiler {
  val SSH_OPERATION_NAME = "SSH"
}
