/*
 * Builds the scopt-style command-line grammar for the command runner and the immutable
 * configuration it fills in. While parsing, each arg or opt action returns a copy of
 * CommandRunnerConfig, starting from emptyConfiguration, with one field of the selected
 * subcommand's section changed. After parsing, the checkConfig blocks validate the finished
 * config. Because every section is present at once, the per-command checks test c.action or skip
 * null files, so they pass when another subcommand was chosen. The case classes at the end hold
 * one section per subcommand, and the checks read their null and None defaults as "not given".
 */
package com.daldatix.collector.commandrunner

import java.io.File
import java.net.InetAddress
import java.text.ParseException

import com.daldatix.apidata.collector.clients._
import com.daldatix.commands.connectors.ConnectorProtocol
import com.daldatix.commands.connectors.http.HttpActor
import com.daldatix.commands.connectors.ssh.SshActor
import com.daldatix.utils.common.cli.{CliArgumentParser, CliAppConfig, LoggingConfig}

import scala.collection.JavaConverters._
import scala.concurrent.duration.{Duration, FiniteDuration, _}

class CommandRunnerArgsParser extends CliArgumentParser[CommandRunnerConfig]("command-runner", "a command line tool for executing collector commands") {
  // Each call registers one subcommand with its nested args, options and checks as a side effect
  // of construction.
  parseOnlyAction()
  compileOnlyAction()
  fullCommandAction()
  testAction()
  testShellConfiguration()

  // ParseOnly Action
  private def parseOnlyAction(): Unit = {
    // Takes a source file plus exactly one input, raw text or a file. The check below rejects
    // both, neither, or an input file that does not exist, but only when parse-only was chosen.
    cmd(CommandRunnerAction.ParseOnly.argName) text CommandRunnerAction.ParseOnly.description action { (x, c) =>
      c.copy(action = CommandRunnerAction.ParseOnly)
    } children(
      arg[File]("<source-file>") text "the source file" required() action { (x, c) =>
        c.copy(parseOnly = c.parseOnly.copy(sourceFile = x))
      },
      opt[String]('r', "raw") text "raw input string" valueName "<text>" action { (x, c) =>
        c.copy(parseOnly = c.parseOnly.copy(inputString = Option(x)))
      },
      opt[File]('f', "file") text "input file" valueName "< file>" action { (x, c) =>
        c.copy(parseOnly = c.parseOnly.copy(inputFile = Option(x)))
      },
      timeout { (x, c) =>
        // Built by the shared timeout helper; when -t is absent the 30 second default of
        // ParseOnlyActionConfig applies.
        c.copy(parseOnly = c.parseOnly.copy(timeout = x))
      },
      checkConfig { c => if (c.action != CommandRunnerAction.ParseOnly) success
      else if (c.parseOnly.inputFile.isDefined && c.parseOnly.inputString.isDefined) failure(s"${CommandRunnerAction.ParseOnly.argName}: only one input method can be used (either raw or file)")
      else if (c.parseOnly.inputFile.isEmpty && c.parseOnly.inputString.isEmpty) failure(s"${CommandRunnerAction.ParseOnly.argName}: must specify input (either raw or file)")
      else if (c.parseOnly.inputFile.isDefined && !c.parseOnly.inputFile.get.exists()) failure(s"${c.parseOnly.inputFile.get.getAbsolutePath} does not exist")
      else success
      },

      validateInputFile(x => Set(x.parseOnly.sourceFile))
    )
  }

  // CompileOnly action
  private def compileOnlyAction(): Unit = {
    // Takes only the source file; validateInputFile checks that it exists.
    cmd(CommandRunnerAction.CompileOnly.argName) text CommandRunnerAction.CompileOnly.description action { (x, c) =>
      c.copy(action = CommandRunnerAction.CompileOnly)
    } children(
      arg[File]("<source-file>") text "the source file" required() action { (x, c) =>
        c.copy(compileOnly = c.compileOnly.copy(sourceFile = x))
      },

      validateInputFile(x => Set(x.compileOnly.sourceFile))
    )
  }

  // Test action
  private def testAction(): Unit = {
    // Test has two nested subcommands: run takes the source and an optional single case, while
    // create takes the source, a case name and an input file and sets createTest. Both write the
    // same TestActionConfig fields, so the check below reads a null sourceFile as "neither run nor
    // create given".
    cmd(CommandRunnerAction.Test.argName).text(CommandRunnerAction.Test.description).action((_, c) => c.copy(action = CommandRunnerAction.Test)).children(
      cmd("run").text("run the test suite for the command").children(
        arg[File]("<source-file>").text("the source file").required().action((x, c) =>
          c.copy(test = c.test.copy(sourceFile = x))
        ),
        opt[String]('c', "case").text("test only with this specific test case (and not with the entire test suite)").valueName("<case>").action((x, c) =>
          c.copy(test = c.test.copy(testCase = Some(x)))
        ),
        timeout { (x, c) =>
          c.copy(test = c.test.copy(timeout = x))
        }
      ),
      cmd("create").text("create a new test case for the command (or override an existing one)").action((_, c) =>
        c.copy(test = c.test.copy(createTest = true))).children(
          arg[File]("<source-file>").text("the source file").required().action((x, c) =>
            c.copy(test = c.test.copy(sourceFile = x))
          ),
          arg[String]("<name>").text("the name of the test case").required().action((x, c) =>
            c.copy(test = c.test.copy(testCase = Some(x)))
          ),
          arg[File]("<input-file>").text("the input file to generate the test case with").required().action((x, c) =>
            c.copy(test = c.test.copy(inputFile = Some(x)))
          ),
          timeout { (x, c) =>
            c.copy(test = c.test.copy(timeout = x))
          }
        ),
      checkConfig { c =>
        // Skipped for other actions. When create is chosen, its required <input-file> has already
        // set inputFile, so the get is reached only with createTest true.
        if (c.action != CommandRunnerAction.Test) success
        else if (c.test.sourceFile == null) failure(s"${CommandRunnerAction.Test.argName}: must choose run or create")
        else if (!c.test.sourceFile.exists()) failure(s"${c.test.sourceFile.getAbsolutePath} does not exist")
        else if (c.test.createTest && !c.test.inputFile.get.exists()) failure(s"${c.test.inputFile.get.getAbsolutePath} does not exist")
        else success
      },
      validateInputFile(x => Set(x.test.sourceFile)))
  }

  // Test Shell Configuration action
  private def testShellConfiguration(): Unit = {
    // Sets up a single SSH target: config file, device IP, optional port (22 unless --ssh-port is
    // given) and one credential.
    cmd(CommandRunnerAction.ShellConfig.argName) text CommandRunnerAction.ShellConfig.description action { (x, c) =>
      c.copy(action = CommandRunnerAction.ShellConfig)
    } children(
      arg[String]("<shell-configuration-file>") text "shell configuration yaml file" required() action { (x, c) =>
        c.copy(testShell = c.testShell.copy(configFile = x))
      },
      arg[InetAddress]("<ip>") text "device IP address" required() action { (x, c) =>
        c.copy(testShell = c.testShell.copy(deviceIp = x))
      },
      opt[Int]("ssh-port") text "device ssh port (default 22)" action { (x, c) =>
        c.copy(testShell = c.testShell.copy(devicePort = x))
      },
      opt[Seq[String]]("ssh") text "SSH username-password authentication" valueName "<username>,<password>,[<privileged-password>]" action { (x, c) =>
        // Needs at least a username and a password; a third value becomes the privileged password
        // through drop(2).headOption, and further values are ignored. For example, admin,pw,en
        // gives Some(en) and admin,pw gives None. Unlike the full-command version, this replaces
        // the credential, so a later --ssh or --ssh-key overrides an earlier one.
        x match {
          case Seq(username, password, _*) => c.copy(testShell = c.testShell.copy(credentials = SshUsernamePasswordCredentials(username, password, x.drop(2).headOption, EMPTY_DESCRIPTION)))
        }
      },
      opt[Seq[String]]("ssh-key") text "SSH key authentication" valueName "<username>,<key>,<passphrase>,[<privileged-password>]" action { (x, c) =>
        // Username, key and passphrase are required; a fourth value, if any, becomes the
        // privileged password.
        x match {
          case Seq(username, key, passphrase, _*) => c.copy(testShell = c.testShell.copy(credentials = SshKeyCredentials(username, key, passphrase, x.drop(3).headOption, EMPTY_DESCRIPTION)))
        }
      }
    )
  }

  //FullCommand
  private def fullCommandAction(): Unit = {
    // Runs one or more sources against a device. The port, tag, credential and recording helpers
    // below all write into FullCommandActionConfig.
    cmd(CommandRunnerAction.FullCommand.argName) text CommandRunnerAction.FullCommand.description action { (x, c) =>
      c.copy(action = CommandRunnerAction.FullCommand)
    } children(
      arg[String]("<source>") text "the source file/directory (can include multiple by using comma as a separator)" required() action { (x, c) =>
        // "a.ind,dir" becomes two Files. Repeated paths collapse because the result is a Set.
        c.copy(fullCommand = c.fullCommand.copy(source = x.split(",").map(new File(_)).toSet))
      },
      arg[InetAddress]("<ip>") text "the device IP address" required() action { (x, c) =>
        c.copy(fullCommand = c.fullCommand.copy(ip = x))
      },

      arg[String]("<backup-out>") text "path to a folder to save backup scripts content" optional() action { (x, c) =>
        // Optional third positional; when absent, backupDirectory stays None.
        c.copy(fullCommand = c.fullCommand.copy(backupDirectory = Some(x)))
      },
      portOptions(),
      tagInjection(),

      sshAuthenticationOptions(),
      snmpAuthenticationOptions(),
      httpAuthenticationOptions(),

      recordCommandsOutputOptions(),

      shellConfigurationOption(),

      validateCredentials(),
      validateInputFile(x => x.fullCommand.source)
    )
  }

  // Top-level check. action is null in the default config and only a subcommand's action sets it,
  // so a command line naming no subcommand is rejected here.
  checkConfig {
    c =>
      if (c.action == null) failure("must choose at least one command") else success
  }

  /**
   * Builds the -t/--timeout option for any subcommand; the caller passes the action that stores
   * the duration in its own section.
   */
  private def timeout(action: (FiniteDuration, CommandRunnerConfig) => CommandRunnerConfig) = {

    // Declared implicit in this scope so that opt[FiniteDuration] below finds it. Duration("10
    // seconds") yields a FiniteDuration, while "Inf" parses but is infinite and is rejected. Text
    // that cannot be parsed raises NumberFormatException, which is rethrown as ParseException with
    // offset -1, so every bad value surfaces as the same exception type.
    implicit val finiteDurationReader = scopt.Read.reads { input =>
      try {
        Duration(input) match {
          case fd: FiniteDuration => fd
          case _ => throw new ParseException(s"Duration must be finite (given $input)", -1)
        }
      } catch {
        case e: NumberFormatException => throw new ParseException(e.getMessage, -1)
      }
    }

    opt[FiniteDuration]('t', "timeout") text "maximum duration allowed for the execution of the command (for instance \"10 seconds\")" valueName "<timeout>" action action
  }

  /**
   * Unlike the test-shell variants, these add to the credentials Set instead of replacing it, so
   * SSH, SNMP and HTTP credentials can be given together on one command line.
   */
  private def sshAuthenticationOptions() = {
    opt[Seq[String]]("ssh") text "SSH username-password authentication" valueName "<username>,<password>,[<privileged-password>]" action { (x, c) =>
      x match {
        case Seq(username, password, _*) => c.copy(fullCommand = c.fullCommand.copy(credentials = c.fullCommand.credentials + SshUsernamePasswordCredentials(username, password, x.drop(2).headOption, EMPTY_DESCRIPTION)))
      }
    }

    opt[Seq[String]]("ssh-key") text "SSH key authentication" valueName "<username>,<key>,<passphrase>,[<privileged-password>]" action { (x, c) =>
      x match {
        case Seq(username, key, passphrase, _*) => c.copy(fullCommand = c.fullCommand.copy(credentials = c.fullCommand.credentials + SshKeyCredentials(username, key, passphrase, x.drop(3).headOption, EMPTY_DESCRIPTION)))
      }
    }
  }

  /**
   * Only the first comma-separated value is used as the community; snmp1 and snmp2 produce
   * different credential types.
   */
  private def snmpAuthenticationOptions() = {
    opt[Seq[String]]("snmp1") text "SNMP v1 authentication" valueName "<community>" action { (x, c) =>
      x match {
        case Seq(community, _*) => c.copy(fullCommand = c.fullCommand.copy(credentials = c.fullCommand.credentials + SnmpV1Credentials(community, EMPTY_DESCRIPTION)))
      }
    }

    opt[Seq[String]]("snmp2") text "SNMP v2 authentication" valueName "<community>" action { (x, c) =>
      x match {
        case Seq(community, _*) => c.copy(fullCommand = c.fullCommand.copy(credentials = c.fullCommand.credentials + SnmpV2cCredentials(community, EMPTY_DESCRIPTION)))
      }
    }

  }

  /**
   * --api-key takes the whole string as one value, while basic authentication splits on commas and
   * needs both a username and a password.
   */
  private def httpAuthenticationOptions() = {
    opt[String]("api-key") text "API key authentication" valueName "<api key>" action { (apiKey, c) => c.copy(fullCommand = c.fullCommand.copy(credentials = c.fullCommand.credentials + ApiKey(apiKey,EMPTY_DESCRIPTION))) }

    opt[Seq[String]]("basic-authentication") text "HTTP basic authentication" valueName "<username>,<password>" action { (x, c) =>
      x match {
        case Seq(username, password, _*) => c.copy(fullCommand = c.fullCommand.copy(credentials = c.fullCommand.credentials + HttpBasicAuthentication(username, password,EMPTY_DESCRIPTION)))
      }
    }
  }

  /**
   * Ports are keyed by protocol, so giving the same option twice keeps the last value; a protocol
   * whose option is absent has no entry in the map.
   */
  private def portOptions() = {
    opt[Int]("ssh-port") text "SSH Port" valueName "<ssh-port>" action { (x, c) => c.copy(fullCommand = c.fullCommand.copy(ports = c.fullCommand.ports + (SshActor.SshProtocol -> x))) }

    opt[Int]("http-port") text "HTTP Port" valueName "<http-port>" action { (x, c) => c.copy(fullCommand = c.fullCommand.copy(ports = c.fullCommand.ports + (HttpActor.HttpProtocol -> x))) }
  }

  private def shellConfigurationOption() = {
    // Stored as Some(File); when the option is absent, shellConfigSource stays None.
    opt[String]("shell-config") text "path to a shell configuration yaml file" action { (x, c) => c.copy(fullCommand = c.fullCommand.copy(shellConfigSource = Some(new File(x)))) }

  }

  def recordCommandsOutputOptions() = {
    // A flag that takes no value; recording stays off unless it is present, and --record-out only
    // sets the target directory.
    opt[Unit]("record") text "Enable commands output recording" optional() action { (_, c) =>
      c.copy(fullCommand = c.fullCommand.copy(recordingCommandEnabled = true))
    }
    opt[String]("record-out") text "Redirect the command output recording into a specific directory" optional() action { (path, c) =>
      c.copy(fullCommand = c.fullCommand.copy(recordingCommandLogsPath = Some(path)))
    }
  }

  private def tagInjection() = {
    // Text such as "site"=>"a" "rack"=>"b" is parsed by HstoreReader into a Java map and converted
    // to an immutable Scala Map, replacing any earlier tags.
    opt[String]("inject-tags") text "The tags to inject in hstore format: \"key\"=>\"value\" \"key2\"=>\"value2\"  " valueName "<hstore-key-value-map>" action { (hstore, c) =>
      c.copy(fullCommand = c.fullCommand.copy(tagsInjected = HstoreReader.fromString(hstore).asScala.toMap))
    }
  }

  /**
   * Shared existence check; the selector picks one subcommand's files from the config. A null set
   * or null entry means that subcommand was not used and is skipped; otherwise any missing file
   * fails. For Set(a.ind, b.ind) with only a.ind on disk, the filter leaves b.ind and parsing
   * fails.
   */
  private def validateInputFile(getFile: (CommandRunnerConfig) => Set[File]) = {
    checkConfig { c =>
      if (getFile(c) != null && getFile(c).filter(inputFile => {
        (inputFile != null) && !inputFile.exists()
      }).nonEmpty) failure(s"One or more files referenced do not exist.") else success
    }
  }

  /**
   * Only the full command needs credentials; an empty set means none of the credential options was
   * given.
   */
  private def validateCredentials() = {
    checkConfig(c => {
      if (c.action == CommandRunnerAction.FullCommand && c.fullCommand.credentials.isEmpty) failure("No credentials given.") else success
    })
  }

  /**
   * Starting point for the actions' copies; its null and None defaults are what the checks read as
   * "not given".
   */
  override protected def emptyConfiguration: CommandRunnerConfig = CommandRunnerConfig()

  /**
   * Used as the description of every credential built here. It is declared after the constructor
   * calls, but it is read only inside action closures, which run during parsing after construction
   * has finished.
   */
  private val EMPTY_DESCRIPTION: String = ""
}

/**
 * Holds one section per subcommand at once; the parser fills only the section that matches action.
 */
case class CommandRunnerConfig(
                                action: CommandRunnerAction.CommandRunnerAction = null,
                                logging: LoggingConfig = LoggingConfig(),
                                parseOnly: ParseOnlyActionConfig = ParseOnlyActionConfig(),
                                compileOnly: CompileOnlyActionConfig = CompileOnlyActionConfig(),
                                test: TestActionConfig = TestActionConfig(),
                                fullCommand: FullCommandActionConfig = FullCommandActionConfig(),
                                testShell: TestShellConfig = TestShellConfig()
                                ) extends CliAppConfig[CommandRunnerConfig] {
  /**
   * Replaces only the logging section and keeps every other section as parsed.
   */
  override def withLoggingConfig(config: LoggingConfig): CommandRunnerConfig = copy(logging = config)
}

case class ParseOnlyActionConfig(
                                  sourceFile: File = null,
                                  inputString: Option[String] = None,
                                  inputFile: Option[File] = None,
                                  timeout: FiniteDuration = 30.seconds)

case class CompileOnlyActionConfig(sourceFile: File = null)

/**
 * source stays null until <source> is given, which validateInputFile treats as nothing to check.
 */
case class FullCommandActionConfig(
                                    source: Set[File] = null,
                                    shellConfigSource: Option[File] = None,
                                    ip: InetAddress = null,
                                    credentials: Set[Credentials] = Set(),
                                    ports: Map[ConnectorProtocol, Int] = Map(),
                                    tagsInjected: Map[String, String] = Map(),
                                    recordingCommandEnabled: Boolean = false,
                                    recordingCommandLogsPath: Option[String] = None,
                                    backupDirectory:  Option[String] = None)

/**
 * Shared by run and create; only create sets inputFile and createTest.
 */
case class TestActionConfig(
                             sourceFile: File = null,
                             testCase: Option[String] = None,
                             createTest: Boolean = false,
                             inputFile: Option[File] = None,
                             timeout: FiniteDuration = 30.seconds)

/**
 * devicePort defaults to 22, matching the --ssh-port help text; credentials stays null when
 * neither --ssh nor --ssh-key is given.
 */
case class TestShellConfig(
                            configFile: String = null,
                            deviceIp: InetAddress = null,
                            devicePort: Int = 22,
                            credentials: SshCredentials = null)
