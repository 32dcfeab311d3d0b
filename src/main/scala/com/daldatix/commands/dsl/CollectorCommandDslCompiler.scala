/*
 * Turns DSL text into a CollectorCommand through a fixed chain: parse the text, compile its
 * metadata, resolve each step's remote operation and parser compilers by name into raw steps, then
 * build the command for the metadata's command type. Each stage runs only if the previous one
 * succeeded, so the first error becomes the returned Failure. Steps are compiled in DSL order, and
 * each parser receives the variable keys parsed by all earlier steps, so step order matters. The
 * two compiler maps serve only as lookup tables keyed by name.
 */
package com.daldatix.commands.dsl

import com.daldatix.commands._
import com.daldatix.commands.dsl.parsing.{CollectorParserDslCompiler, EmptyParserDslCompiler, EmptyParserDslCompilerFactory}
import com.daldatix.commands.dsl.remote.{CopyOperationDslCompiler, RemoteOperationDslCompiler}

import scala.util.{Failure, Success, Try}

/**
  * Compiles a collector command from its DSL.
  *
  * @param dslParser           the parser from DSL to [[ParsedCollectorCommandDsl]] instance
  * @param metadataCompiler    the metadata compiler from [[CollectorCommandMetadataDsl]] to [[CollectorCommandMetadata]]
  * @param remoteOperationCompilers the supported remote operations
  * @param parserCompilers     the supported parsers
  */
class CollectorCommandDslCompiler(dslParser: CollectorCommandDslParser,
                                  metadataCompiler: CollectorCommandMetadataDslCompiler,
                                  remoteOperationCompilers: Map[String, RemoteOperationDslCompiler[_]],
                                  parserCompilers: Map[String, CollectorParserDslCompiler[_]]) {

  /**
   * A is chosen by the caller and is applied to the raw steps through an unchecked cast, not
   * derived from the DSL.
   */
  def compile[A](dsl: String): Try[CollectorCommand] = {
    for {
      parsedDsl <- dslParser.parse(dsl)
      metadata <- metadataCompiler.compile(parsedDsl.metadataDsl)
      rawSteps <- toRawSteps[A](parsedDsl.stepsDsl)
      command <- buildCommand(metadata, rawSteps)
    } yield command
  }

  private def toRawSteps[A](stepsDsl: Seq[StepDsl]): Try[Seq[RawCollectorStep[A]]] = {
    import com.daldatix.utils.common.TryHelper._

    // Rejecting an empty step list here also keeps rawSteps.last in buildCommand from being called
    // on an empty sequence.
    if (stepsDsl.nonEmpty) {
      // Each step is resolved on its own; the per-step results are combined into one Try and then
      // cast to the caller's element type A.
      stepsDsl.map(toRawStep).flattenAttempts.map(_.asInstanceOf[Seq[RawCollectorStep[A]]])
    } else {
      Failure(new Exception(s"No remote operations nor parsers were found in the command"))
    }
  }

  /**
   * The remote operation is looked up first, so when both names are unknown only the remote
   * operation error is reported.
   */
  private def toRawStep(dsl: StepDsl): Try[RawCollectorStep[_]] = {
    def isEmptyParser: Boolean = {
      dsl.parserName == EmptyParserDslCompiler.PARSER_NAME
    }

    remoteOperationCompilers.get(dsl.remoteOperationName) match {
      case Some(remoteCompiler) =>
        parserCompilers.get(dsl.parserName) match {
          case Some(parserCompiler) => toRawStep(dsl, remoteCompiler, parserCompiler)
          // A parser registered in the map wins; only an unregistered empty parser name gets an
          // empty parser built from the remote operation's output type.
          case None if isEmptyParser =>
            val parserCompiler = EmptyParserDslCompilerFactory.instanceOf(remoteCompiler.outputType)
            toRawStep(dsl, remoteCompiler, parserCompiler)
          case None => Failure(new Exception(s"Unknown parser: ${dsl.parserName}"))
        }
      case None => Failure(new Exception(s"Unknown remote operation: ${dsl.remoteOperationName}"))
    }
  }

  /**
   * The check uses =:= on the reflected types, which is exact type equivalence: a remote output
   * that is only a subtype of the parser's input is rejected.
   */
  private def toRawStep[A, B](dsl: StepDsl,
                              remoteCompiler: RemoteOperationDslCompiler[A],
                              parserCompiler: CollectorParserDslCompiler[B]): Try[RawCollectorStep[_]] = {
    // Check whether output format is compatible with next input.
    if (remoteCompiler.outputType.tpe =:= parserCompiler.inputType.tpe) {
      // The cast to CollectorParserDslCompiler[A] rests on the type equality checked just above.
      Success(RawCollectorStep[A](remoteCompiler, dsl.remoteOperationDsl, parserCompiler.asInstanceOf[CollectorParserDslCompiler[A]], dsl.parserDsl))
    } else {
      Failure(new Exception(s"Output type (${remoteCompiler.outputType.tpe}) of remote operation (${dsl.remoteOperationName}) " +
        s"isn't compatible with input type (${parserCompiler.inputType.tpe}) of parser (${dsl.parserName})"))
    }
  }

  /**
   * Validates the step layout required by each command type before any step is compiled; rawSteps
   * must be non-empty.
   */
  private def buildCommand[A](metadata: CollectorCommandMetadata, rawSteps: Seq[RawCollectorStep[A]]): Try[CollectorCommand] = {
    def failedCompilation(error: String) = {
      Failure(new Exception(error))
    }

    val lastStep = rawSteps.last

    metadata.commandType match {
      case CollectorCommandType.Interrogation =>
        // Compile all raw steps, passing previous dynamic variables to each one.
        compileSteps(rawSteps.map { x => (x, compileInterrogationStep[A](metadata.name) _) })
          .map(CollectorInterrogationCommand(metadata.asInstanceOf[CollectorInterrogationCommandMetadata], _))
      // A monitoring command whose final step has only an empty parser is rejected.
      case CollectorCommandType.Monitoring if lastStep.parserCompiler.isInstanceOf[EmptyParserDslCompiler[_]] =>
        Failure(new Exception(s"Found orphan remote operation section"))
      case CollectorCommandType.Monitoring =>
        // Compile all raw steps, passing previous dynamic variables to each one.
        compileSteps(rawSteps.map { x => (x, compileMonitoringStep[A](metadata.name) _) })
          .map(CollectorMonitoringCommand(metadata.asInstanceOf[CollectorMonitoringCommandMetadata], _))
      // Backup requires at most one COPY section, placed last, and a final step with an empty
      // parser: [non-COPY step, COPY with empty parser] passes, while [COPY, non-COPY step] fails
      // with the last-section error.
      case CollectorCommandType.Backup =>
        val copySectionCount = rawSteps.count(_.remoteCompiler.isInstanceOf[CopyOperationDslCompiler])
        if (copySectionCount > 1) {
          failedCompilation(s"Found $copySectionCount COPY sections. Allowed only one.")
        } else if (copySectionCount == 1 && !lastStep.remoteCompiler.isInstanceOf[CopyOperationDslCompiler]) {
          failedCompilation(s"COPY section must be the last section.")
        } else if (!lastStep.parserCompiler.isInstanceOf[EmptyParserDslCompiler[_]]) {
          failedCompilation(s"Backup script should not end with a parser")
        } else {
          // Compile all raw steps, passing previous dynamic variables to each one.
          compileSteps(rawSteps.map { x => (x, compileBackupStep[A](metadata.name) _) })
            .map(CollectorBackupCommand(metadata.asInstanceOf[CollectorBackupCommandMetadata], _))
        }
    }
  }

  /**
   * The remote operation is compiled first; if it fails, the parser is never compiled.
   */
  private def compileInterrogationStep[A](commandName: String)
                                         (raw: RawCollectorStep[A],
                                          previousDynamicVariables: Set[String]): Try[CollectorInterrogationCommandStep[A]] = {
    for {
      remoteOperation <- raw.remoteCompiler.compile(raw.remoteDsl)
      parser <- raw.parserCompiler.compileInterrogationParser(commandName, raw.parserDsl, previousDynamicVariables)
    } yield CollectorInterrogationCommandStep(remoteOperation, parser)
  }

  private def compileMonitoringStep[A](commandName: String)
                                      (raw: RawCollectorStep[A],
                                       previousDynamicVariables: Set[String]): Try[CollectorMonitoringCommandStep[A]] = {
    for {
      remoteOperation <- raw.remoteCompiler.compile(raw.remoteDsl)
      parser <- raw.parserCompiler.compileMonitoringParser(commandName, raw.parserDsl, previousDynamicVariables)
    } yield CollectorMonitoringCommandStep(remoteOperation, parser)
  }


  private def compileBackupStep[A](commandName: String)
                                  (raw: RawCollectorStep[A],
                                   previousDynamicVariables: Set[String]): Try[CollectorBackupCommandStep[A]] = {
    for {
      remoteOperation <- raw.remoteCompiler.compile(raw.remoteDsl)
      parser <- raw.parserCompiler.compileBackupParser(commandName, raw.parserDsl, previousDynamicVariables)
    } yield CollectorBackupCommandStep(remoteOperation, parser)
  }

  /**
   * foldLeft carries the compiled steps so far; once any step fails, that Failure is passed along
   * and later steps are skipped.
   */
  private def compileSteps[A, S <: CollectorCommandStep[A]](rawSteps: Seq[(RawCollectorStep[A], (RawCollectorStep[A], Set[String]) => Try[S])]): Try[Seq[S]] = {
    rawSteps.foldLeft[Try[Seq[S]]](Success(Seq())) {
      case (Success(steps), (currStep, currCompiler)) =>
        // Extract all previous dynamics variables for each compilation (when they are referenced, there shouldn't be a validation error)
        val previousDynamicVariables = steps.flatMap(_.parser.parsedVariablesKeys).toSet
        currCompiler(currStep, previousDynamicVariables).map(steps :+ _)
      case (left, _) => left
    }
  }
}
