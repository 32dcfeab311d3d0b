/*
 * Drives the command runner through its argument list and captures its standard output and exit
 * status. The tests cover compiling and parsing command files, creating and running test cases, a
 * full interrogation, monitoring and backup run against an SshDeviceStandIn, and checking shell
 * prompts. Command files are written into a temporary folder that is new for each test, built from
 * two templates: an os interrogation and a per-cpu load monitor. The load monitor requires os
 * linux, so in a full run it depends on the interrogation's tags.
 */
package com.daldatix.collector.commandrunner

import java.io.{ByteArrayOutputStream, File, PrintStream, PrintWriter}
import java.nio.file.Files

import com.daldatix.collector.commandrunner.testing.CommandRunnerTestSuite
import com.typesafe.scalalogging.Logger
import standin.SshDeviceStandIn
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{After, Rule, Test}
import org.slf4j.LoggerFactory

import spray.json.DefaultJsonProtocol._
import spray.json._

import scala.io.Source

class CommandRunnerTest {
  private val temporaryFolder = new TemporaryFolder

  /**
   * JUnit needs a rule to be a public field or method. The def exposes the private folder, so
   * JUnit creates it before each test and deletes it after.
   */
  @Rule
  def folder: TemporaryFolder = temporaryFolder

  /**
   * The cast assumes Logback backs SLF4J. The level is read once, at construction, so
   * restoreLogLevel can put it back.
   */
  private val rootLogger = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).asInstanceOf[ch.qos.logback.classic.Logger]
  private val rootLevel = rootLogger.getLevel

  /**
   * The runner sets the level of all logs; the other tests of this JVM keep theirs.
   */
  @After
  def restoreLogLevel(): Unit = rootLogger.setLevel(rootLevel)

  /**
   * The parser lowercases the first field as os and keeps the second as os-version, so "Linux
   * 5.10" gives os=linux and os-version=5.10.
   */
  private val osCommand =
    """#! META
      |name: test-os
      |description: the system's name
      |type: interrogation
      |
      |#! REMOTE::SSH
      |cat os.txt
      |
      |#! PARSER::AWK
      |{ writeTag("os", tolower($1)); writeTag("os-version", $2) }
      |""".stripMargin

  /**
   * Each input line "cpu value" becomes one cpu.load gauge tagged with that cpu, so "0 1.5" gives
   * cpu 0 with value 1.5.
   */
  private val loadCommand =
    """#! META
      |name: test-load
      |description: the load of each cpu
      |type: monitoring
      |monitoring_interval: 60 seconds
      |requires:
      |  os: linux
      |
      |#! REMOTE::SSH
      |cat load.txt
      |
      |#! PARSER::AWK
      |{ tags["cpu"] = $1; writeDoubleMetric("cpu.load", tags, "gauge", 60, $2) }
      |""".stripMargin

  /**
   * PrintWriter truncates any existing file of that name, which is how a later test rewrites a
   * command in place.
   */
  private def file(name: String, text: String, parent: File = folder.getRoot): File = {
    val file = new File(parent, name)
    val writer = new PrintWriter(file)
    try writer.print(text) finally writer.close()
    file
  }

  /**
   * The exit status and what the runner printed.
   */
  private def run(args: String*): (Int, String) = {
    val out = new ByteArrayOutputStream()
    // Standard output is redirected to a buffer; the runner returns its status rather than exiting
    // the JVM.
    val status = Console.withOut(new PrintStream(out, true))(CommandRunner.run(args))
    (status, out.toString)
  }

  @Test
  def compilePrintsTheCommandOrTheError(): Unit = {
    val (status, out) = run("compile", file("os.ind", osCommand).getPath)
    assertEquals(out, 0, status)
    assertTrue(out, out.contains("test-os: Interrogation command (the system's name)"))
    assertTrue(out, out.contains("step 1: SshOperation('cat os.txt')"))

    // The only "interrogation" in the template is its type line, so the replacement leaves an
    // unknown command type, and compilation fails with status 1.
    val (failed, error) = run("compile", file("bad.ind", osCommand.replace("interrogation", "other")).getPath)
    assertEquals(1, failed)
    assertTrue(error, error.contains("compilation failed"))
  }

  @Test
  def parsePrintsTheResultAsJson(): Unit = {
    val (status, out) = run("parse", file("load.ind", loadCommand).getPath, "-r", "0 1.5\n1 2.5")
    assertEquals(out, 0, status)
    val json = out.parseJson.asJsObject
    assertEquals(JsString("monitoring"), json.fields("type"))
    // Each metric's tags hold im.name and im.dstype next to the cpu tag the parser set.
    val metrics = json.fields("result").convertTo[Seq[JsObject]].map(metric => (metric.fields("tags"), metric.fields("value")))
    val tags = (cpu: String) => Map("cpu" -> cpu, "im.name" -> "cpu.load", "im.dstype" -> "gauge").toJson
    assertEquals(Set(tags("0") -> JsNumber(1.5), tags("1") -> JsNumber(2.5)), metrics.toSet)
  }

  @Test
  def testCreateWritesACaseThatTestRunPasses(): Unit = {
    val source = file("load.ind", loadCommand)
    val input = file("load.txt", "0 1.5\n1 2.5")
    // Both cases go into one suite file, load.test.json, beside the command file.
    assertEquals(0, run("test", "create", source.getPath, "two cpus", input.getPath)._1)
    assertEquals(0, run("test", "create", source.getPath, "one cpu", file("one.txt", "0 1.5").getPath)._1)
    val suite = new File(folder.getRoot, "load.test.json")
    assertTrue(Source.fromFile(suite).mkString.contains("two cpus"))

    Thread.sleep(5) // metrics are compared without their time stamps
    assertEquals(0, run("test", "run", source.getPath)._1)
    assertEquals(0, run("test", "run", source.getPath, "-c", "one cpu")._1)

    // Rewrites the same load.ind to double each value, so the stored "two cpus" case no longer
    // matches and the run returns 1.
    file("load.ind", loadCommand.replace("$2)", "$2 * 2)"))
    assertEquals(1, run("test", "run", source.getPath, "-c", "two cpus")._1)
    val (status, out) = run("test", "run", source.getPath, "-c", "three cpus")
    assertEquals(1, status)
    assertTrue(out, out.contains("no test case three cpus"))
  }

  @Test
  def fullInterrogatesThenMonitorsAndBacksUp(): Unit = {
    val root = folder.newFolder("device")
    file("os.txt", "Linux 5.10", root)
    file("load.txt", "0 1.5\n1 2.5", root)
    file("running.cfg", "hostname dev", root)
    val commands = folder.newFolder("commands")
    file("os.ind", osCommand, commands)
    file("load.ind", loadCommand, commands)
    // A backup command that copies /running.cfg. Its file lands under the backups folder in a
    // directory named after the command.
    file("backup.ind",
      """#! META
        |name: test-backup
        |description: the running configuration
        |type: backup
        |requires:
        |  os: linux
        |
        |#! REMOTE::COPY
        |content:
        |  - /running.cfg -M
        |""".stripMargin, commands)
    val backups = folder.newFolder("backups")
    val device = new SshDeviceStandIn("dev", root.toPath, "admin", "secret", "enable")
    val port = device.start()
    try {
      // The runner connects with the given credentials, interrogates, then runs the monitoring and
      // backup commands whose requirements the tags meet.
      val (status, out) = run("full", commands.getPath, "127.0.0.1", backups.getPath, "--ssh", "admin,secret", "--ssh-port", port.toString)
      assertEquals(out, 0, status)
      assertTrue(out, out.contains("connector ssh: connected"))
      assertTrue(out, out.contains("tags: copy=true, ip-address=127.0.0.1, os=linux, os-version=5.10, ssh=true"))
      assertTrue(out, out.contains("monitoring test-load: "))
      // 2.5 comes from the second line of load.txt, cpu 1.
      assertTrue(out, out.contains(""""value":2.5"""))
      assertEquals("hostname dev", new String(Files.readAllBytes(new File(backups, "test-backup/running.cfg").toPath)))
    } finally device.stop()
  }

  @Test
  def shellConfigChecksTheDevicePrompts(): Unit = {
    val shell = file("shell.yaml",
      """name: dev
        |requires: {}
        |privileged-mode:
        |  command: enable
        |  prompt-regex: '#\s*$'
        |  access-request-regex: 'Password:'
        |  access-deny-regex: '% Access denied'
        |""".stripMargin)
    val device = new SshDeviceStandIn("dev[1]", folder.getRoot.toPath, "admin", "secret", "enable")
    val port = device.start()
    try {
      val args = Seq("shell-config", shell.getPath, "127.0.0.1", "--ssh-port", port.toString, "--ssh")
      // Adding the third --ssh field lets the privileged-mode prompts pass with status 0. Without
      // it the same check returns 1.
      assertEquals(0, run(args :+ "admin,secret,enable": _*)._1)
      assertEquals(1, run(args :+ "admin,secret": _*)._1)
    } finally device.stop()
  }

  @Test
  def aFailedAssertFailsOnlyItsCase(): Unit = {
    // The anonymous suite registers two checks; assert(false) fails only the first, and execute
    // returns 1.
    val suite = new CommandRunnerTestSuite {
      override val logger: Logger = Logger("suite")
      check("asserts")(assert(false))
      check("passes")(())
    }
    assertEquals(1, suite.execute())
  }
}
