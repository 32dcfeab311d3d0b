/*
 * Compiles a command's AWK code, prefixed with a fixed header, into a Jawk script class and wraps
 * it in a CollectorAwkRunner. Two extensions are registered by keyword: one receives the variables
 * the script may read (a built-in credentials key plus the caller's set), the other receives a
 * mutable set of dynamic variable names. That set is copied into the runner as its parsed keys
 * right after compiling, so only names recorded by then are kept. Compiler resources are cleared
 * after every attempt, whether it succeeds or fails.
 */
package com.daldatix.commands.parsing.awk

import com.daldatix.commands.GlobalVariablesNames
import com.daldatix.commands.parsing.awk.extension.{DynamicVariableJawkExtension, DaldatixVarsJawkExtension}
import org.jawk.backend.AwkCompilerImpl
import org.jawk.ext.JawkExtension

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.{Failure, Try}

/**
  * Compiles AWK code into runnable code to execute.
  *
  * @param awkCompiler Underlying compiler.
  */
class CollectorAwkCompiler(awkHeader: String,
                           awkCompiler: AwkCompilerImpl) {

  /**
    * Compile AWK code into an executable script.
    */
  def compile(scriptName: String,
              awkCode: String,
              availableVariables: Set[DaldatixAwkVariableKey]): Try[CollectorAwkRunner] = {
    // Everything inside this Try, including class-name conversion, turns errors into a Failure
    // instead of throwing.
    val t = Try {
      val allAvailableVariables = CollectorAwkCompiler.BUILTIN_AVAILABLE_VARIABLES ++ availableVariables
      val outputDynamicVariables = mutable.Set[String]()
      val additionalExtensions = createAdditionalExtensions(allAvailableVariables, outputDynamicVariables)

      // The header is joined to the code with no separator, so it must end in a way that lets the
      // command's code follow.
      val awkScriptClass = awkCompiler.compile(toClassName(scriptName), awkHeader + awkCode, additionalExtensions.asJava)

      new CollectorAwkRunner(awkScriptClass, outputDynamicVariables.toSet)
    }.recoverWith {
      case e: Throwable =>
        // The failure message embeds the full AWK code, keeping the original error as its cause.
        Failure(new Exception(s"Failed to compile AWK code of command '$scriptName'. Code:\n$awkCode", e))
    }

    // Release the compiler's resources
    awkCompiler.clearResources()

    // Returned only after clearing resources, so cleanup runs on both success and failure.
    t
  }

  /**
   * Hyphen-separated segments become capitalised words, e.g. "disk-usage" gives "DiskUsage"; an
   * empty segment, as in "a--b", makes charAt(0) throw, which ends as a compile Failure.
   */
  private def toClassName(string: String): String = string.split("-").map { str =>
    str.charAt(0).toUpper + str.substring(1).toLowerCase()
  }.mkString

  /**
    * Create additional extensions for AWK runtime to use.
    */
  private def createAdditionalExtensions(availableVariables: Set[DaldatixAwkVariableKey],
                                         outputDynamicVariables: mutable.Set[String]): Map[String, JawkExtension] = {
    def mapFromKeywords(extension: JawkExtension): Map[String, JawkExtension] = {
      extension.extensionKeywords().map(keyword => keyword -> extension).toMap
    }

    val dynamicVariablesExtension = new DynamicVariableJawkExtension(outputDynamicVariables)
    val variablesExtension = new DaldatixVarsJawkExtension(availableVariables)

    // If both extensions claim the same keyword, the variables extension wins because it is added
    // last.
    mapFromKeywords(dynamicVariablesExtension) ++
        mapFromKeywords(variablesExtension)
  }
}

object CollectorAwkCompiler {
  /**
   * This credentials key is always readable, whatever the caller passes.
   */
  private val BUILTIN_AVAILABLE_VARIABLES: Set[DynamicVariableKey] =
    Set(new DynamicVariableKey(s"${GlobalVariablesNames.CREDENTIALS_PREFIX}.${GlobalVariablesNames.API_KEY_TAG}"))
}
