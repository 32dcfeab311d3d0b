/*
 * Stores credential sets by set id and answers which SSH, copy and HTTPS credentials apply to an
 * IP address. Lookups run inside the inherited read block and changes inside write blocks, so
 * reads can share access while changes to the map do not. The change methods return the subnets
 * they affect.
 */
package com.daldatix.commands

import com.daldatix.apidata.collector.clients.{CredentialSet, Credentials, HttpCredentials, SshCredentials}
import com.daldatix.apidata.dataobjects.net.Subnet
import com.daldatix.commands.connectors.copy.CopyActor.CopyConnectionDetails
import com.daldatix.commands.connectors.http.HttpActor.HttpsConnectionDetails
import com.daldatix.commands.connectors.messages.ConnectionDetails
import com.daldatix.commands.connectors.ssh.SshActor.SshConnectionDetails
import com.daldatix.utils.common.concurrency.ReadersWriterLockHelper

import scala.collection.mutable

class CredentialsManager extends ReadersWriterLockHelper {

	/**
	 * Keyed by CredentialSet.id, so sets whose id is None are never stored.
	 */
	private val credentialsStore = mutable.Map[Long, CredentialSet]()

	//-------------------------------------------------------------------------
	// Public Methods
	//-------------------------------------------------------------------------

	/**
	 * Get ssh, copy and http credentials to match given IP Address.
	 */
	def getDetails(ipAddress: String): Set[ConnectionDetails] = read {

	  Set(
		  getSshConnectionDetails(ipAddress),
		  getCopyConnectionDetails(ipAddress),
		  getHttpsConnectionDetails(ipAddress)
	  )
	}

	def placeCredentials(credentialSets: Seq[CredentialSet]) = write {
		removeAllCredentials()
		// Replaces the whole store. A set without an id is skipped, and when two sets share an id
		// the later one wins.
		credentialSets.foreach(cs => cs.id.foreach(id => credentialsStore.put(id, cs)))
	}

	def updateCredentials(credentialSet: CredentialSet): Set[Subnet] = write {
		val currentCredentialsSet = credentialSet.id.flatMap(id => credentialsStore.get(id))

		credentialSet.id.foreach(id => credentialsStore.put(id, credentialSet))

		// This is the union of the old and new subnets. A set moved from subnet A to subnet B
		// reports both A and B, because addresses in either range now get different credentials.
		val storedSubnets = currentCredentialsSet.map(_.subnets.map(_.subnet)).toSet.flatten
		val givenSubnets = credentialSet.subnets.map(_.subnet)

		storedSubnets ++ givenSubnets
	}

	def removeCredentials(setId: Long): Set[Subnet] = write {
		// An unknown id returns an empty set instead of failing.
		credentialsStore.remove(setId).map(credentialsSet =>
			credentialsSet.subnets.map(_.subnet).toSet
		).getOrElse(Set())
	}

	def removeAllCredentials() = write(credentialsStore.clear())

	//-------------------------------------------------------------------------
	// Private Methods
	//-------------------------------------------------------------------------

	private def getSshConnectionDetails(ipAddress: String): SshConnectionDetails = {

		val credentials = filterCredentialsByIp(ipAddress).collect {
			case connection: SshCredentials => connection
		}

		SshConnectionDetails(credentials)
	}

	/**
	 * Copy connections reuse the SSH credentials unchanged.
	 */
	private def getCopyConnectionDetails(ipAddress: String): CopyConnectionDetails = CopyConnectionDetails(getSshConnectionDetails(ipAddress).credentials)

	private def getHttpsConnectionDetails(ipAddress: String): HttpsConnectionDetails = {
		val credentials = filterCredentialsByIp(ipAddress).collect {
			case connection: HttpCredentials => connection
		}

		HttpsConnectionDetails(credentials)
	}

	private def filterCredentialsByIp(ipAddress: String): Set[Credentials] = {
		credentialsStore.values.collect {
			// A set matches if any one of its subnets contains the address. Credentials from
			// several matching sets are merged, and duplicates collapse in the Set.
			case set if set.subnets.map(_.subnet).exists(_.isInRange(ipAddress)) =>
				set.credentials
		}.flatten.toSet
	}
}
