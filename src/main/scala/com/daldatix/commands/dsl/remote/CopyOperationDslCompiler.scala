package com.daldatix.commands.dsl.remote

import com.daldatix.commands.dsl.YamlParser
import com.daldatix.commands.dsl.remote.CopyOperationDslCompiler.Operators._
import com.daldatix.commands.dsl.remote.CopyOperationDslCompiler._
import com.daldatix.commands.remote.{CopyOperationEntry, UndesignatedCopyOperation}
import net.jcazevedo.moultingyaml.{YamlArray, YamlObject, YamlString, YamlValue}

import java.net.URI
import scala.reflect.runtime.universe.{TypeTag, typeTag}
import scala.util.{Failure, Success, Try}
import scala.util.control.NonFatal

/**
  * Compiles a Copy operation DSL
  *
  * Example:
  * <pre>
  * steps:
  * - remote:
  *   name: Copy script
  *   arguments:
  *     copy:
  *       content:
  *       - file1.py
  *       - file2.py -M #mandatory
  *       - file1.info -D #will be removed after delivery
  *       - my-dir/ -R #copy recursively
  *       - my-dir/ -R -D #copy recursively and delete replicated data
  * </pre>
  *
  * Options explained:
  * -D, -delete: Delete on copy. remove the file/s from the disk after copy.
  * -R, -recursive: Recursive. copy all data from a directory onwards (only for paths ending with '/').
  * -M, -mandatory: Mandatory.
  */
class CopyOperationDslCompiler(parser: YamlParser) extends RemoteOperationDslCompiler[Map[String, URI]] {
  override def compile(dsl: String): Try[UndesignatedCopyOperation] = {
    parser.parse(dsl) match {
      case Failure(x) => Failure(x)
      case Success(y: YamlObject) => {
        // A missing content key reaches the Failure for None in parseContent.
        parseContent(y.fields.get(YamlString(DSL_KEY_CONTENT))).map(parsed => UndesignatedCopyOperation(parsed, None))
      }
    }
  }

  def parseContent(maybeValue: Option[YamlValue]): Try[Seq[CopyOperationEntry]] = {
    maybeValue match {
      case Some(x) => x match {
        case y: YamlArray => {
          Try {
            y.elements.map { x =>
              // A non-string list element throws here and fails the whole content, not just that
              // entry.
              val yamlString = x.asInstanceOf[YamlString]
              // Tokens are split on single spaces and the first is the path. An empty entry gives
              // an empty path, so the path.last call below throws and fails the whole content.
              val splittedLine = yamlString.value.split(' ')
              val path = splittedLine.head //at least have it...
              val parametersSet = splittedLine.tail.toSet
              val deleteOnCopy = parametersSet.contains(s"-$DELETE_ON_COPY") || parametersSet.contains("-delete")
              val mandatory = parametersSet.contains("-M") || parametersSet.contains("-mandatory")
              // Recursion needs a path ending in '/'. "my-dir/ -R -D" gives recursive and
              // deleteOnCopy; "file1.py -R" is not recursive.
              val isDirectory = path.last.equals('/')
              val recursive = isDirectory && (parametersSet.contains("-R") || parametersSet.contains("-recursive"))

              CopyOperationEntry(path, mandatory, deleteOnCopy, recursive)
            }
          }.recover {
            // An exception thrown inside recover becomes a Failure, so one bad entry makes compile
            // return a Failure.
            case NonFatal(e) => throw new Exception(s"failed parsing copy script content", e)
          }
        }
        case _ => Failure(new Exception(s"unable to parse script content, got:='$maybeValue'"))
      }
      case x => Failure(new Exception(s"unable to parse script content, got:='$x'"))
    }
  }

  override def outputType: TypeTag[Map[String, URI]] = typeTag[Map[String, URI]]
}

object CopyOperationDslCompiler {
  val OPERATION_NAME = "COPY"

  private val DSL_KEY_CONTENT = "content"

  private[remote] object Operators {
    /**
      * Delete on copy operator
      */
    val DELETE_ON_COPY = "D"
    /**
      * Skip if fails operator
      */
    val SKIP_IF_FAILS = "S"
  }

}
