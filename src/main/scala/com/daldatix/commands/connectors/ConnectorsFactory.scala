/*
 * Builds Akka connector actors for a device (HTTPS, SSH and file copy) from device parameters and
 * the application configuration. Each create call turns the parameters into one SshConfiguration,
 * shared by the SSH and copy actors, then spawns one child actor per supported protocol under the
 * given parent. Protocols without a matching case are left out of the returned map. The SSH PTY
 * settings are reread from a YAML file on every call and fall back to an empty list when that
 * fails.
 */
package com.daldatix.commands.connectors

import java.util.UUID

import akka.actor.{ActorRefFactory, Props}
import akka.util.Timeout
import com.daldatix.apidata.device.DeviceParameter
import com.daldatix.apidata.device.DeviceParameter.DeviceParametersHelper
import com.daldatix.commands.CollectionProperties
import com.daldatix.commands.connectors.copy.{CopyActor, SshFileCopyClient}
import com.daldatix.commands.connectors.http.{HttpActor, HttpConfig, HttpConfiguration}
import com.daldatix.commands.connectors.ssh.{SshActor, SshConfiguration}
import com.daldatix.commands.knowledge.KnowledgeReader
import com.daldatix.ssh.utils.{SshPtyConfiguration, SshPtyConfigurationYamlProtocol}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.StrictLogging
import org.joda.time.Duration

import scala.concurrent.duration._
import scala.util.control.NonFatal
import net.jcazevedo.moultingyaml._

/**
  * A factory for all connectors. Used to simplify the creation process.
  */
class ConnectorsFactory(collectionProperties: CollectionProperties,
                        config: TypesafeConfiguration,
                        commandsMeasurer: MetricMeasurer)(implicit metricMeasurer: MetricMeasurer) extends StrictLogging {
  implicit private val timeOut = Timeout(5 seconds)

  /**
    * Create the supported connectors among the given protocols, configured from the device parameters.
    */
  def create(deviceParameters: Map[String, DeviceParameter[_]], parent: ActorRefFactory, protocols: Set[ConnectorProtocol]): Map[ConnectorProtocol, ConnectorRef] = {
    create(ConnectorsConfigurationParameters(deviceParameters, config), parent, protocols)
  }

  /**
    * Create the supported connectors among the given protocols, configured from the given parameters.
    */
  def create(parameters: ConnectorsConfigurationParameters,
             parent: ActorRefFactory,
             protocols: Set[ConnectorProtocol],
             overrideSSHTimeout: Boolean = false): Map[ConnectorProtocol, ConnectorRef] = {

    // Built once per call, before any protocol is checked, so the PTY YAML file is read even when
    // only HTTP is requested.
    val configuration = createSshConfiguration(parameters, overrideSSHTimeout)

    def createConnector(protocol: ConnectorProtocol) = {
      val props: Option[Props] = protocol match {
        // The scheme is fixed to https here, so createHttpActorProps only ever takes its https
        // branch on this path.
        case HttpActor.HttpProtocol => Some(createHttpActorProps("https", parameters)) // TODO: Find a way to support also http.
        case SshActor.SshProtocol => Some(createSshActorProps(configuration))
        case CopyActor.CopyProtocol => Some(createCopyActorProps(configuration))
        case _ => None
      }

      // The random UUID suffix keeps actor names unique when the same parent creates several
      // connectors of one protocol, because Akka rejects a duplicate child name.
      props.map(props => new ConnectorRef(protocol, parent.actorOf(props, actorName(protocol.name))))
    }

    // A protocol that yields None is dropped rather than failing the whole call. Since the input
    // is a Set, each protocol maps to at most one connector.
    protocols.flatMap(protocol => createConnector(protocol) match {
      case Some(connector) => Some((protocol, connector))
      case _ => None
    }).toMap
  }

  private def actorName(baseName: String): String = s"$baseName-${UUID.randomUUID()}"

  private def createSshConfiguration(parameters: ConnectorsConfigurationParameters, overrideSSHTimeout: Boolean = false): SshConfiguration = {
    // When overrideSSHTimeout is true, the device's own timeout is ignored in favour of the
    // configured default, converted to milliseconds.
    val sshTimeout = if (!overrideSSHTimeout) parameters.sshTimeout else config.getDuration(SshConfiguration.DEFAULT_SSH_CONNECTION_TIMEOUT).toMillis
    SshConfiguration(
      config.getDuration(SshConfiguration.DEFAULT_SSH_CLIENT_CONNECTION_TIMEOUT).toMillis,
      sshTimeout,
      parameters.sshPort,
      config.getInt("commands.clients.ssh.concurrency-level"),
      config.getDuration("commands.clients.ssh.max-open-time"),
      config.getDuration("commands.clients.ssh.grace-open-time"),
      config.getLong("commands.clients.ssh.number-of-connect-retries"),
      config.getDuration("commands.clients.ssh.sleep-between-connect-retries"),
      sshPtyConfigurations())
  }

  private def createSshActorProps(configuration: SshConfiguration): Props = {
    SshActor.props(configuration, commandsMeasurer)
  }

  private def createCopyActorProps(configuration: SshConfiguration): Props = {
    CopyActor.props(configuration, commandsMeasurer, SshFileCopyClient.build)
  }

  private def createHttpActorProps(scheme: String, parameters: ConnectorsConfigurationParameters): Props = {
    // The scheme is compared case-insensitively and any other scheme throws. The Set merges
    // duplicates: httpsPorts [8443, 9443] plus a device httpsPort of Some(8443) gives {8443, 9443}
    // plus the default HTTPS port. Turning the Set into a Seq does not keep a stable port order.
    val portsToTry: Set[Int] = if (scheme.toLowerCase == "http") {
      (collectionProperties.httpPorts.toSet + HttpConfig.DEFAULT_HTTP_PORT) ++ parameters.httpPort.toSet
    } else if (scheme.toLowerCase() == "https") {
      (collectionProperties.httpsPorts.toSet + HttpConfig.DEFAULT_HTTPS_PORT) ++ parameters.httpsPort.toSet
    } else {
      throw new IllegalArgumentException(s"Illegal HTTP scheme: $scheme")
    }
    val configuration = new HttpConfiguration(portsToTry.toSeq)
    HttpActor.props(configuration, scheme, commandsMeasurer)
  }

  private def sshPtyConfigurations(): Seq[SshPtyConfiguration] = {
    // Without a configured knowledge directory, the JVM user.home property is used as the base.
    val baseKnowledgePath = config.getOptional[String]("commands.knowledge.base-directory").getOrElse(System.getProperty("user.home"))

    val configurationFileName = s"$baseKnowledgePath/config/ssh-pty.yaml"
    val reader = new KnowledgeReader()

    import SshPtyConfigurationYamlProtocol._
    // A non-fatal failure while reading or parsing is logged and replaced by an empty Seq, so the
    // final get only rethrows fatal errors.
    reader.readFile(configurationFileName).map(rawYaml => {
      rawYaml.parseYaml.convertTo[Seq[SshPtyConfiguration]]
    }).recover { case NonFatal(e) =>
      logger.warn("Failed to read SSH PTY configuration. Using default values.", e)
      Seq()
    }.get
  }
}

/**
 * Per-device connection settings. sshTimeout is in milliseconds, and absent HTTP or HTTPS ports
 * mean only the collection-wide and default ports are tried.
 */
case class ConnectorsConfigurationParameters(httpPort: Option[Int], httpsPort: Option[Int], sshTimeout: Long, sshPort: Int)

object ConnectorsConfigurationParameters {

  /**
   * A port is kept only when its stored value is an Int, so a value such as the string "8443"
   * becomes None. The SSH timeout and port fall back to configured and built-in defaults.
   */
  def apply(deviceParameters: Map[String, DeviceParameter[_]], config: TypesafeConfiguration): ConnectorsConfigurationParameters = {
    ConnectorsConfigurationParameters(
      deviceParameters.get(HttpConfig.HTTP_PORT).map(_.value).collect { case i: Int => i },
      deviceParameters.get(HttpConfig.HTTPS_PORT).map(_.value).collect { case i: Int => i },
      deviceParameters.getParameter(SshConfiguration.SSH_CONNECTION_TIMEOUT, new Duration(config.getDuration(SshConfiguration.DEFAULT_SSH_CONNECTION_TIMEOUT).toMillis)).getMillis,
      deviceParameters.getParameter(SshConfiguration.SSH_PORT, defaultValue = SshConfiguration.DEFAULT_SSH_PORT))
  }
}
