package com.daldatix.commands.knowledge

import com.daldatix.commands.CollectionProperties
import com.daldatix.commands.knowledge.shell.DeviceShellConfigurationParser.readShellConfigurationYaml
import org.junit.Assert._
import org.junit.Test

class ShellConfigurationsTest {
  private def yaml(name: String, requires: String) =
    s"""name: $name
       |requires: $requires
       |privileged-mode:
       |  command: enable
       |  prompt-regex: '.*#\\s*$$'
       |  access-request-regex: '(?i)password:\\s*$$'
       |  access-deny-regex: '(?i)access denied'
       |""".stripMargin

  @Test
  def mostSpecificMatchingConfigurationIsFound(): Unit = {
    val ios = readShellConfigurationYaml(yaml("ios", "{vendor: acme, os: ios}")).get
    val acme = readShellConfigurationYaml(yaml("acme", "{vendor: acme}")).get
    val any = readShellConfigurationYaml(yaml("any", "{}")).get
    assertEquals(Map("vendor" -> "acme", "os" -> "ios"), ios.requiredTags)
    assertEquals("\u0003", ios.abortCommand)
    assertEquals("enable", ios.toShellConfig.privilegedMode.command)
    assertTrue(ios.privilegedMode.accessRequestRegex.matcher("Password: ").matches())

    val configurations = new ShellConfigurations(Set(any, acme, ios))
    assertEquals(Some(ios), configurations.find(Map("vendor" -> "acme", "os" -> "ios", "x" -> "y")))
    assertEquals(Some(acme), configurations.find(Map("vendor" -> "acme", "os" -> "nx")))
    assertEquals(Some(any), configurations.find(Map()))
    assertEquals(None, new ShellConfigurations(Set(ios)).find(Map("vendor" -> "acme")))
  }

  @Test
  def invalidShellConfigurationFails(): Unit = {
    assertEquals("shell configuration name must be non empty", readShellConfigurationYaml(yaml("''", "{}")).failed.get.getMessage)
    assertTrue(readShellConfigurationYaml("name: x").isFailure)
  }

  @Test
  def collectionPropertiesFallBackFromBaseToOverride(): Unit = {
    val kb = getClass.getResource("/kb").getPath
    assertEquals(CollectionProperties(Seq(8080), Seq(8443, 9443)), CollectionProperties.build(s"$kb/base", s"$kb/override"))
    assertEquals(CollectionProperties(), CollectionProperties.build(s"$kb/base", s"$kb/none"))
  }
}
