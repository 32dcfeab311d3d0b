// STAND-IN for an SSH network device: see the class comment below.
package standin

import java.io.{ByteArrayOutputStream, InputStream, OutputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.{Path, Paths}
import java.security.PublicKey
import java.util.Collections

import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.scp.server.ScpCommandFactory
import org.apache.sshd.server.{Environment, ExitCallback, SshServer}
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.sftp.server.SftpSubsystemFactory

/**
 * STAND-IN for an SSH network device (a switch or router), for tests and demo runs: an Apache sshd server on a
 * loopback port.
 *
 * One user logs in with a password (also through keyboard-interactive) or with one of the authorized public keys.
 * The shell behaves like a device's command line on a PTY: it echoes what is typed and shows the user prompt
 * `<name>>`; `enable` asks `Password: ` (not echoed) and goes to the privileged prompt `<name>#` on the right
 * password, or prints `% Access denied` and goes back to `<name>>`; ETX (Ctrl-C) at the password request goes back
 * to the user prompt, elsewhere it drops the line typed so far. Every other line runs with `/bin/sh -c` in the
 * device's root folder; its output (stdout and stderr) is printed before the next prompt. SFTP and SCP serve the
 * same root folder, which is `/` for them.
 */
class SshDeviceStandIn(name: String, root: Path, username: String, password: String, enablePassword: String,
                       authorizedKeys: Seq[PublicKey] = Nil) {
  private val server = SshServer.setUpDefaultServer()
  server.setHost("127.0.0.1")
  server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider())
  server.setPasswordAuthenticator((user: String, pass: String, _: ServerSession) => user == username && pass == password)
  server.setPublickeyAuthenticator((user: String, key: PublicKey, _: ServerSession) =>
    user == username && authorizedKeys.exists(KeyUtils.compareKeys(_, key)))
  server.setShellFactory((_: ChannelSession) => new DeviceShell)
  server.setCommandFactory(new ScpCommandFactory.Builder().build())
  server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory.Builder().build()))
  server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath))

  /**
   * @param port 0 for any free port
   * @return the port listened on
   */
  def start(port: Int = 0): Int = {
    server.setPort(port)
    server.start()
    server.getPort
  }

  def stop(): Unit = server.stop(true)

  private object Mode extends Enumeration {
    val User, PasswordRequest, Privileged = Value
  }

  private class DeviceShell extends Command with Runnable {
    private var in: InputStream = _
    private var out: OutputStream = _
    private var exitCallback: ExitCallback = _
    private var mode = Mode.User

    override def setInputStream(in: InputStream): Unit = this.in = in
    override def setOutputStream(out: OutputStream): Unit = this.out = out
    override def setErrorStream(err: OutputStream): Unit = ()
    override def setExitCallback(callback: ExitCallback): Unit = exitCallback = callback

    override def start(channel: ChannelSession, env: Environment): Unit = {
      val thread = new Thread(this, s"ssh-device-stand-in-$name")
      thread.setDaemon(true)
      thread.start()
    }

    override def destroy(channel: ChannelSession): Unit = in.close()

    override def run(): Unit = {
      val line = new ByteArrayOutputStream()
      var previous = -1
      try {
        write(prompt)
        var b = in.read()
        while (b >= 0) {
          if (b == 3) {
            if (mode == Mode.PasswordRequest) mode = Mode.User
            line.reset()
            write("^C\r\n" + prompt)
          } else if (b == '\r' || b == '\n') {
            if (!(b == '\n' && previous == '\r')) {
              write("\r\n")
              handle(new String(line.toByteArray, StandardCharsets.UTF_8))
              line.reset()
            }
          } else {
            line.write(b)
            if (mode != Mode.PasswordRequest) out.write(b)
          }
          out.flush()
          previous = b
          b = in.read()
        }
        exitCallback.onExit(0)
      } catch {
        case e: Exception => exitCallback.onExit(1, e.toString)
      }
    }

    private def handle(line: String): Unit = {
      mode match {
        case Mode.PasswordRequest =>
          if (line == enablePassword) mode = Mode.Privileged
          else {
            write("% Access denied\r\n")
            mode = Mode.User
          }
        case _ if line.trim == "enable" =>
          if (mode == Mode.User) {
            mode = Mode.PasswordRequest
            write("Password: ")
            return
          }
        case _ if line.trim.nonEmpty =>
          val process = new ProcessBuilder("/bin/sh", "-c", line).directory(root.toFile).redirectErrorStream(true)
            .redirectInput(ProcessBuilder.Redirect.from(new java.io.File("/dev/null"))).start()
          val output = new String(process.getInputStream.readAllBytes(), StandardCharsets.UTF_8)
          process.waitFor()
          write(output.replace("\n", "\r\n"))
          if (output.nonEmpty && !output.endsWith("\n")) write("\r\n")
        case _ =>
      }
      write(prompt)
    }

    private def prompt: String = if (mode == Mode.Privileged) s"$name#" else s"$name>"

    private def write(text: String): Unit = {
      out.write(text.getBytes(StandardCharsets.UTF_8))
      out.flush()
    }
  }
}

/**
 * Runs the stand-in until the program is stopped:
 * `SshDeviceStandIn <root folder> <port> <name> <user> <password> <enable password>`.
 */
object SshDeviceStandIn {
  def main(args: Array[String]): Unit = {
    val Array(root, port, name, user, password, enablePassword) = args
    val device = new SshDeviceStandIn(name, Paths.get(root), user, password, enablePassword)
    println(s"SSH device stand-in $name on 127.0.0.1:${device.start(port.toInt)}, root folder $root")
    Thread.currentThread().join()
  }
}
