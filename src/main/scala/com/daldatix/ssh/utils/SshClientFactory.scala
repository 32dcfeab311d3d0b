package com.daldatix.ssh.utils

import java.util.Collections

import com.daldatix.ssh.UberSshServerKeyVerifier
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver
import org.apache.sshd.common.{PropertyResolver, PropertyResolverUtils, SyspropsMapWrapper}

import scala.collection.JavaConverters._

object SshClientFactory {

  def createSshClient(sessionIdleTimeout: Long): SshClient = {
    val sshClient = SshClient.setUpDefaultClient()
    sshClient.setHostConfigEntryResolver(HostConfigEntryResolver.EMPTY)
    sshClient.setUserAuthFactories(SshClient.DEFAULT_USER_AUTH_FACTORIES)
    // An empty key provider means no default keys are offered; identities are added per session
    // from the credentials.
    sshClient.setKeyIdentityProvider(ClientKeyPairProvider.empty())
    sshClient.setGlobalRequestHandlers(Collections.singletonList(GlobalKeepAliveRequestHandler))

    sshClient.setServerKeyVerifier(new UberSshServerKeyVerifier)

    // Both timeouts take the same sessionIdleTimeout, so a blocked read fails no later than an
    // idle session; 0 disables both.
    val overrideProps = Map(
      // "idle-timeout" sets the "session idle timeout in millis" - i.e. how long to allow session to be inactive. 0 to disable timeout.
      "idle-timeout" -> sessionIdleTimeout.toString,
      // "nio2-read-timeout" sets "the session read timeout in millis" - i.e. how long to allow a read (e.g. over SSH to
      // the server) to block. 0 or a negative value to disable timeout.
      "nio2-read-timeout" -> sessionIdleTimeout.toString
    ).asJava
    // Keys absent from the override map fall back to JVM system properties.
    val overrideResolver: PropertyResolver = PropertyResolverUtils.toPropertyResolver(overrideProps, SyspropsMapWrapper.SYSPROPS_RESOLVER)
    sshClient.setParentPropertyResolver(overrideResolver)

    sshClient
  }
}
