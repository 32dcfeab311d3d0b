package com.daldatix.apidata.collector.clients

import com.daldatix.apidata.dataobjects.net.Subnet

/**
 * Credentials that apply to every device in some subnets.
 *
 * @param id the server's id of the set; a set without one is not kept by the credentials manager
 */
case class CredentialSet(id: Option[Long], subnets: Seq[CredentialSetSubnet], credentials: Set[Credentials])

case class CredentialSetSubnet(subnet: Subnet)
