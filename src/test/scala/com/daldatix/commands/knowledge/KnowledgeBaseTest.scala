/*
 * Builds the knowledge base from the base and override test resources and checks it. A command in
 * the override directory replaces the base command of the same name. Queries by tags, type and
 * resource flag select the expected commands. The version built with an actor system reloads when
 * a new file appears.
 */
package com.daldatix.commands.knowledge

import java.io.File
import java.nio.file.{Files, Paths}

import akka.actor.ActorSystem
import com.daldatix.commands.CollectorCommandType
import com.daldatix.utils.common.instrument.measures.EmptyMeasurer
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.Test

class KnowledgeBaseTest {
  private val base = getClass.getResource("/kb/base").getPath
  private val overrides = getClass.getResource("/kb/override").getPath

  @Test
  def overrideReplacesBaseCommandAndQueriesSelect(): Unit = {
    val commands = new KnowledgeBaseFactory().create(base, overrides).getCommands()
    assertEquals(Set("os-info", "load", "etc-backup", "box-xml"), commands.getAll().map(_.meta.name))
    // The description comes from the override copy of os-info, not from the base file.
    assertEquals("overridden", commands.query(KbCommandNameQueryCriteria("os-info")).head.meta.description)

    val linux = Map("os" -> "linux", "ssh" -> "true")
    assertEquals(Set("os-info"), commands.getInterrogation(linux).map(_.meta.name))
    // The https tag adds box-xml; without the ssh tag, no monitoring command matches.
    assertEquals(Set("os-info", "box-xml"), commands.getInterrogation(linux + ("https" -> "true")).map(_.meta.name))
    assertEquals(Set("load"), commands.getMonitoring(linux, resourceCommand = true).map(_.meta.name))
    assertTrue(commands.getMonitoring(Map("os" -> "linux")).isEmpty)
    assertEquals(Set("etc-backup"), commands.getBackup(linux).map(_.meta.name))
    // This selects commands that are not interrogation commands and are either resource commands
    // or named etc-backup.
    assertEquals(Set("load", "etc-backup"), commands.query(And(Not(KbCollectorCommandTypeQueryCriteria(CollectorCommandType.Interrogation)),
      Or(KbResourceCommandQueryCriteria, KbCommandNameQueryCriteria("etc-backup")))).map(_.meta.name))
    assertEquals("daldatix.knowledge.version=2.1", new KnowledgeReader().readFile(s"$base/meta").get.linesIterator.next())
    // Reading the base directory itself, rather than a file, fails.
    assertTrue(new KnowledgeReader().readFile(base).isFailure)
  }

  @Test
  def loaderActorReloadsWhenAFileChanges(): Unit = {
    // The resources are copied to a temporary directory so the test can add a file without
    // touching them.
    val root = Files.createTempDirectory("kb")
    FileUtils.copyDirectory(new File(base), root.resolve("base").toFile)
    Files.createDirectory(root.resolve("override"))
    val system = ActorSystem("kb-test")
    try {
      val kb = new KnowledgeBaseFactory().create(root.resolve("base").toString, root.resolve("override").toString, system, EmptyMeasurer)
      assertEquals(4, kb.getCommands().getAll().size)
      // The pause means the new file is written only after watching of the copied directories has
      // begun.
      Thread.sleep(500)
      // The copy of os-info is renamed to extra so that it counts as a fifth, distinct command.
      Files.write(root.resolve("base/linux/extra.ind"), new String(Files.readAllBytes(Paths.get(base, "linux/os.ind")), "UTF-8")
        .replace("name: os-info", "name: extra").getBytes("UTF-8"))
      val deadline = System.currentTimeMillis() + 10000
      // Reloading is asynchronous, so the test polls for up to ten seconds before the final check.
      while (kb.getCommands().getAll().size < 5 && System.currentTimeMillis() < deadline) Thread.sleep(100)
      assertEquals(5, kb.getCommands().getAll().size)
    } finally {
      system.terminate()
      FileUtils.deleteQuietly(root.toFile)
    }
  }
}
