/*
 * Pairs a remote-operation compiler with its DSL text and a parser compiler with its DSL text,
 * where the shared A forces both compilers to agree.
 */
package com.daldatix.commands.dsl

import com.daldatix.commands.dsl.parsing.CollectorParserDslCompiler
import com.daldatix.commands.dsl.remote.RemoteOperationDslCompiler

private case class RawCollectorStep[A](remoteCompiler: RemoteOperationDslCompiler[A], remoteDsl: String, parserCompiler: CollectorParserDslCompiler[A], parserDsl: String)
