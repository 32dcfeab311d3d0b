/*
 * Assembles a CollectorCommandDslCompiler from a command parser, a YAML-backed metadata compiler
 * and two name-keyed compiler maps: remote operations (SSH, HTTP, copy) and output parsers (awk,
 * XML, JSON). Each createFullCompiler call builds fresh maps and instances.
 */
package com.daldatix.commands.dsl

import com.daldatix.commands.dsl.parsing.CollectorParserDslCompiler
import com.daldatix.commands.dsl.parsing.awk.{AwkParserDslCompiler, DaldatixAwkCompilerFactory}
import com.daldatix.commands.dsl.parsing.datatree.types.json.{JsonParserDslCompiler, JsonParserDslCompilerFactory}
import com.daldatix.commands.dsl.parsing.datatree.types.xml.{XmlParserDslCompiler, XmlParserDslCompilerFactory}
import com.daldatix.commands.dsl.remote.{CopyOperationDslCompiler, HttpOperationDslCompiler, RemoteOperationDslCompiler}
import com.daldatix.commands.remote.{RemoteOperation, SshOperation}

import scala.reflect.runtime.universe._
import scala.util.{Success, Try}

object CollectorCommandDslCompilerFactory {

  def createFullCompiler(): CollectorCommandDslCompiler = {
    new CollectorCommandDslCompiler(
      new CollectorCommandDslParser(),
      new CollectorCommandMetadataDslCompiler(new YamlParser),
      createRemoteOperationCompilers(),
      createParserCompilers())
  }

  private def createRemoteOperationCompilers(): Map[String, RemoteOperationDslCompiler[_]] = {
    // The SSH operation takes the DSL text as the command itself
    val sshCompiler = new RemoteOperationDslCompiler[String] {
      // Compiling never fails here: the DSL text is wrapped unchanged as the SSH command.
      override def compile(dsl: String): Try[RemoteOperation] = Success(SshOperation(dsl))
      override def outputType: TypeTag[String] = typeTag[String]
    }

    // One YamlParser instance is shared by the HTTP and copy compilers, separate from the one
    // given to the metadata compiler.
    val yamlParser = new YamlParser
    // Being defs, these are constructed when the Map below reads them, once each per call.
    def httpCompiler = new HttpOperationDslCompiler(yamlParser)
    def copyCompiler = new CopyOperationDslCompiler(yamlParser)

    // If two operation-name constants were equal, the later entry would silently replace the
    // earlier one in this Map.
    Map[String, RemoteOperationDslCompiler[_]](
      RemoteOperationDslCompiler.SSH_OPERATION_NAME -> sshCompiler,
      HttpOperationDslCompiler.OPERATION_NAME -> httpCompiler,
      CopyOperationDslCompiler.OPERATION_NAME -> copyCompiler)
  }

  /**
   * Keys are each parser's PARSER_NAME constant, so lookups depend on those names matching
   * exactly.
   */
  private def createParserCompilers(): Map[String, CollectorParserDslCompiler[_]] = {
    Map[String, CollectorParserDslCompiler[_]](
      AwkParserDslCompiler.PARSER_NAME -> new AwkParserDslCompiler(DaldatixAwkCompilerFactory.create()),
      XmlParserDslCompiler.PARSER_NAME -> new XmlParserDslCompilerFactory().create,
      JsonParserDslCompiler.PARSER_NAME -> new JsonParserDslCompilerFactory().create
    )
  }
}
