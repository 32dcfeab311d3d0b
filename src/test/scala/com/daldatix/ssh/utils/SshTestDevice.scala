package com.daldatix.ssh.utils

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.security.{KeyPair, KeyPairGenerator}
import java.util.Base64

import org.apache.commons.io.FileUtils
import standin.SshDeviceStandIn

/**
 * One SSH device stand-in for all the tests of a run, on a temporary root folder holding
 * `logs/{a.log, b.log, c.txt, old/d.log}`.
 */
object SshTestDevice {
  val Address = "127.0.0.1"
  val Name = "dev"
  val User = "admin"
  val Password = "secret"
  val EnablePassword = "enable-secret"

  lazy val keyPair: KeyPair = {
    val generator = KeyPairGenerator.getInstance("RSA")
    generator.initialize(2048)
    generator.generateKeyPair()
  }

  lazy val privateKeyText: String = "-----BEGIN PRIVATE KEY-----\n" +
    Base64.getMimeEncoder.encodeToString(keyPair.getPrivate.getEncoded) + "\n-----END PRIVATE KEY-----\n"

  lazy val root: Path = {
    val dir = Files.createTempDirectory("ssh-device")
    FileUtils.forceDeleteOnExit(dir.toFile)
    Files.createDirectories(dir.resolve("logs/old"))
    for (file <- Seq("logs/a.log", "logs/b.log", "logs/c.txt", "logs/old/d.log"))
      Files.write(dir.resolve(file), file.getBytes(StandardCharsets.UTF_8))
    dir
  }

  lazy val port: Int = new SshDeviceStandIn(Name, root, User, Password, EnablePassword, Seq(keyPair.getPublic)).start()

  def sessionConfiguration(credentials: SshCredentials, port: Int = port, hostKeys: Seq[String] = Nil): SshClientConfiguration =
    SshClientConfiguration(Address, port, credentials, new SshServerKeyVerifier(hostKeys), Nil, 5000, 60000, 5000)
}
