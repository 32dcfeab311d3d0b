/*
 * Checks that the full DSL compiler turns command text into commands of the expected type, with
 * the remote operations and parsers the text describes, and that invalid text fails with a
 * readable message. Most tests compile files from the /kb/base test resources through compileFile,
 * then call the compiled step parsers directly on sample device output and compare the results.
 * The failure helper gives the message of a compile that failed.
 */
package com.daldatix.commands.dsl

import akka.http.scaladsl.model.HttpMethods
import com.daldatix.apidata.metrics.{DoubleMetric, Metric}
import com.daldatix.commands._
import com.daldatix.commands.parsing.{InterrogationParserResult, MonitoringParserResult}
import com.daldatix.commands.parsing.datatree.types.json.JsonChildExtractor
import com.daldatix.commands.parsing.datatree.types.json.operators.{JsonCountOperator, JsonSumOperator, JsonValueOperator}
import com.daldatix.commands.remote.{CopyOperationEntry, HttpOperation, SshOperation, UndesignatedCopyOperation}
import org.junit.Assert._
import com.jayway.jsonpath.JsonPath
import org.junit.Test

import scala.concurrent.duration._
import scala.io.Source

class CollectorCommandDslCompilerTest {
  private val compiler = CollectorCommandDslCompilerFactory.createFullCompiler()

  private def compileFile(path: String): CollectorCommand =
    // The resource is read as UTF-8, and the final get makes a compile error throw, so it fails
    // the test at once.
    compiler.compile(Source.fromInputStream(getClass.getResourceAsStream(s"/kb/base/$path"), "UTF-8").mkString).get

  /**
   * failed.get throws when the text compiles, so a test fails if invalid DSL is accepted.
   */
  private def failure(dsl: String): String = compiler.compile(dsl).failed.get.getMessage

  @Test
  def interrogationOverSshWithAwk(): Unit = {
    // A command of another type fails here with a ClassCastException, before any field is checked.
    val command = compileFile("linux/os.ind").asInstanceOf[CollectorInterrogationCommand]
    assertEquals("os-info", command.meta.name)
    val step = command.steps.head.asInstanceOf[CollectorInterrogationCommandStep[String]]
    // The two lines of the SSH section stay one operation, joined by a line break.
    assertEquals(SshOperation("uname -s\nuname -r"), step.remote)
    // Two lines of output give two tags and the kernel variable; parsedVariablesKeys must list
    // that variable's name too.
    assertEquals(InterrogationParserResult(Map("os" -> "linux", "release" -> "5.4"), Map("kernel" -> Set("5.4"))),
      step.parser.parse("Linux\n5.4", 0, Map.empty).get)
    assertEquals(Set("kernel"), step.parser.parsedVariablesKeys)
  }

  @Test
  def monitoringOverSshWithJson(): Unit = {
    val command = compileFile("linux/load.ind").asInstanceOf[CollectorMonitoringCommand]
    assertEquals(Some(5.minutes), command.meta.interval)
    assertTrue(command.meta.resourceCommand)
    val step = command.steps.head.asInstanceOf[CollectorMonitoringCommandStep[String]]
    // The JSON object comes after a plain line and a comment line, so the parser has to find it
    // past that leading text.
    val json = "first line\n# a comment\n" +
      """{"host":"h1","load":{"one":0.5},"ifs":[{"name":"eth0","rx":10},{"name":"eth1","rx":20}]}"""
    val metric = (tags: Map[String, String], value: Double) => DoubleMetric(tags, value, 7): Metric
    // Every metric carries the time 7 that was passed to parse; ifcount is 2 because the sample
    // has two entries under ifs.
    assertEquals(MonitoringParserResult(Set(metric(Map("im.name" -> "load"), 0.5),
      metric(Map("im.name" -> "rx", "if" -> "eth0"), 10), metric(Map("im.name" -> "rx", "if" -> "eth1"), 20),
      metric(Map("im.name" -> "ifcount"), 2)), Map("host" -> Set("h1"))), step.parser.parse(json, 7, Map.empty).get)
  }

  @Test
  def backupOverSshThenCopy(): Unit = {
    val command = compileFile("linux/backup.ind").asInstanceOf[CollectorBackupCommand]
    assertEquals(CollectorCommandType.Backup, command.meta.commandType)
    // The three copy entries are expected exactly as listed, each with its own flags, after the
    // SSH step.
    assertEquals(Seq(SshOperation("tar czf /tmp/etc.tgz /etc"), UndesignatedCopyOperation(Seq(
      CopyOperationEntry("/tmp/etc.tgz", mandatory = true, deleteOnCopy = true, recursive = false),
      CopyOperationEntry("/var/log/app/", mandatory = false, deleteOnCopy = false, recursive = true),
      CopyOperationEntry("-D", mandatory = false, deleteOnCopy = false, recursive = false)), None)),
      command.steps.map(_.remote))
    // The backup parser returns the raw output "out" unchanged as its data.
    assertEquals("out", command.steps.head.asInstanceOf[CollectorBackupCommandStep[String]].parser.parse("out", 0, Map.empty).get.data)
  }

  @Test
  def interrogationOverHttpWithXmlAndTransform(): Unit = {
    val command = compileFile("xml.ind").asInstanceOf[CollectorInterrogationCommand]
    val step = command.steps.head.asInstanceOf[CollectorInterrogationCommandStep[String]]
    assertEquals(HttpOperation("/api/system?format=xml", HttpMethods.GET, Map("Accept" -> "application/xml")), step.remote)
    // The model holds non-ASCII letters, and the expected tag is the upper-cased text; serial
    // comes from an attribute.
    val xml = """<system><model>m1 ünï</model><chassis sn="S1"/><fans><fan>3</fan><fan>4</fan></fans></system>"""
    assertEquals(Map("model" -> "M1 ÜNÏ", "serial" -> "S1", "fans" -> "2", "watts" -> "7.0"),
      step.parser.parse(xml, 0, Map.empty).get.tags)
    // The fan values 3 and 4 give watts 7.0; with both set to 4 it becomes 8.0, so watts follows
    // the sum of the fans.
    assertEquals("8.0", step.parser.parse(xml.replace(">3<", ">4<"), 0, Map.empty).get.tags("watts"))
  }

  @Test
  def jsonSumAndCountKeepEqualValues(): Unit = {
    val json = JsonPath.parse("""{"rx": [5, 5]}""").read[AnyRef]("$")
    // Both results are Sets, yet two equal values still sum to 10.0 and count as 2, so duplicates
    // are not merged first.
    assertEquals(Set("10.0"), JsonSumOperator(JsonValueOperator(new JsonChildExtractor, Some("$.rx[*]"))).eval(json))
    assertEquals(Set("2"), JsonCountOperator(new JsonChildExtractor, "$.rx[*]").eval(json))
  }

  @Test
  def legacyResourceKeyIsReadWhenTheNewOneIsAbsentOrInvalid(): Unit = {
    // Only the metadata is compiled here, through the YAML parser, and the monitoring flag
    // resourceCommand is read back.
    def resourceCommand(keys: String) = new CollectorCommandMetadataDslCompiler(new YamlParser)
      .compile("name: n\ndescription: d\ntype: monitoring\n" + keys).get.asInstanceOf[CollectorMonitoringCommandMetadata].resourceCommand
    assertTrue(resourceCommand("resource_check: true"))
    // includes_resource_data with a value that is not a boolean still lets the legacy
    // resource_check key decide.
    assertTrue(resourceCommand("includes_resource_data: maybe\nresource_check: true"))
  }

  @Test
  def invalidFilesFailWithAReadableMessage(): Unit = {
    val ssh = "#! REMOTE::SSH\nuname\n"
    val meta = "#! META\nname: n\ndescription: d\ntype: interrogation\n"
    assertEquals("Name wasn't found", failure("#! META\ndescription: d\ntype: interrogation\n" + ssh))
    assertEquals("Unknown parser: CSV", failure(meta + ssh + "#! PARSER::CSV\nx"))
    // A parser section placed before any remote section has no remote to belong to.
    assertEquals("Found an orphan parser section", failure(meta + "#! PARSER::AWK\n{ print }\n" + ssh))
    assertEquals("No metadata section found", failure(""))
    // Two remote sections followed by a single parser leave the first remote without a parser.
    assertEquals("Found an orphan remote section without a parser", failure(meta + ssh + ssh + "#! PARSER::NONE\n"))
    assertTrue(failure(meta + ssh + "#! PARSER::JSON\n_tags:\n  a: {_bogus: x}").contains("Unknown operator: _bogus"))
  }
}
