/*
 * Checks how the credentials manager maps credential sets, each with an id and subnets, to
 * per-protocol connection details for an address. It also checks which subnets an update or a
 * removal reports as affected.
 */
package com.daldatix.commands

import com.daldatix.apidata.collector.clients._
import com.daldatix.apidata.dataobjects.net.Subnet
import com.daldatix.commands.connectors.copy.CopyActor.CopyConnectionDetails
import com.daldatix.commands.connectors.http.HttpActor.HttpsConnectionDetails
import com.daldatix.commands.connectors.ssh.SshActor.SshConnectionDetails
import org.junit.Assert._
import org.junit.Test

class CredentialsManagerTest {

  /**
   * These SSH credentials end up in both the SSH and the copy details.
   */
  private val ssh = SshUsernamePasswordCredentials("admin", "secret", Some("enable"), "")
  private val apiKey = ApiKey("k-1", "")

  private def set(id: Long, subnets: Seq[String], credentials: Set[Credentials]) =
    CredentialSet(Some(id), subnets.map(s => CredentialSetSubnet(Subnet(s))), credentials)

  @Test
  def detailsForAnIpComeFromTheSetsWhoseSubnetsHoldIt(): Unit = {
    val manager = new CredentialsManager()
    manager.placeCredentials(Seq(set(1, Seq("10.1.0.0/16"), Set(ssh, apiKey)), set(2, Seq("10.2.0.0/16"), Set(HttpBasicAuthentication("u", "p", "")))))

    assertEquals(Set(SshConnectionDetails(Set(ssh)), CopyConnectionDetails(Set(ssh)), HttpsConnectionDetails(Set(apiKey))),
      manager.getDetails("10.1.2.3"))
    // An address outside every subnet still gets all three protocols, each with an empty set.
    assertEquals(Set(SshConnectionDetails(Set()), CopyConnectionDetails(Set()), HttpsConnectionDetails(Set())),
      manager.getDetails("10.3.0.1"))
  }

  @Test
  def updateAndRemoveReturnTheAffectedSubnets(): Unit = {
    val manager = new CredentialsManager()
    manager.placeCredentials(Seq(set(1, Seq("10.1.0.0/16"), Set(ssh))))

    // Moving set 1 to a new subnet reports both the old and the new subnet. The old subnet is then
    // left with no credentials.
    assertEquals(Set(Subnet("10.1.0.0/16"), Subnet("10.9.0.0/16")), manager.updateCredentials(set(1, Seq("10.9.0.0/16"), Set(ssh))))
    assertEquals(Set(SshConnectionDetails(Set()), CopyConnectionDetails(Set()), HttpsConnectionDetails(Set())), manager.getDetails("10.1.0.1"))
    assertEquals(Set(Subnet("10.9.0.0/16")), manager.removeCredentials(1))
    // Removing an id that is already gone reports no subnets.
    assertEquals(Set(), manager.removeCredentials(1))
    assertEquals(Set(SshConnectionDetails(Set()), CopyConnectionDetails(Set()), HttpsConnectionDetails(Set())), manager.getDetails("10.9.0.1"))
  }
}
