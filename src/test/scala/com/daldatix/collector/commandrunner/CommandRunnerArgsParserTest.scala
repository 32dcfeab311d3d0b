/*
 * Feeds argument lists to the command runner's argument parser while capturing what it writes to
 * standard error. It checks that each mistake yields no configuration and the expected message,
 * and that injected tags are read in hstore syntax.
 */
package com.daldatix.collector.commandrunner

import java.io.{ByteArrayOutputStream, File, PrintStream}

import org.junit.Assert._
import org.junit.Test

class CommandRunnerArgsParserTest {

  /**
   * A real file, so that arguments naming a command file pass the existence check; it is deleted
   * when the JVM exits.
   */
  private val existing = File.createTempFile("command", ".ind")
  existing.deleteOnExit()

  /**
   * The configuration the parser gives, and the errors it printed.
   */
  private def parse(args: String*): (Option[CommandRunnerConfig], String) = {
    val err = new ByteArrayOutputStream()
    // Console.withErr redirects Scala's Console error stream only while parse runs. Autoflush
    // makes every message visible in the buffer before toString reads it.
    val config = Console.withErr(new PrintStream(err, true))(new CommandRunnerArgsParser().parse(args))
    (config, err.toString)
  }

  private def assertRefused(message: String, args: String*): Unit = {
    val (config, err) = parse(args: _*)
    assertEquals(None, config)
    assertTrue(err, err.contains(message))
  }

  @Test
  def mistakesGiveTheParsersMessage(): Unit = {
    assertRefused("must choose at least one command")
    assertRefused("No credentials given.", "full", existing.getPath, "127.0.0.1")
    assertRefused("One or more files referenced do not exist.", "full", "missing.ind", "127.0.0.1", "--ssh", "u,p")
    assertRefused("test: must choose run or create", "test")
    assertRefused("parse: must specify input (either raw or file)", "parse", existing.getPath)
    assertRefused("parse: only one input method can be used", "parse", existing.getPath, "-r", "x", "-f", existing.getPath)
    assertRefused("missing.txt does not exist", "test", "create", existing.getPath, "case", "missing.txt")
    // A lone username for --ssh, with no comma-separated password, fails that option.
    assertRefused("Option --ssh failed", "full", existing.getPath, "127.0.0.1", "--ssh", "u")
  }

  @Test
  def injectedTagsAreReadAsHstore(): Unit = {
    // Each key and value is double-quoted, with a backslash escaping a quote inside. The parsed
    // map holds them without quotes or escapes, and a key may contain a space.
    val (config, _) = parse("full", existing.getPath, "127.0.0.1", "--ssh", "u,p", "--inject-tags", """"vendor"=>"acme", "a b"=>"say \"hi\""""")
    assertEquals(Map("vendor" -> "acme", "a b" -> "say \"hi\""), config.get.fullCommand.tagsInjected)
    // Unquoted keys and values are refused.
    assertRefused("Not an hstore map", "full", existing.getPath, "127.0.0.1", "--ssh", "u,p", "--inject-tags", "vendor=>acme")
  }
}
