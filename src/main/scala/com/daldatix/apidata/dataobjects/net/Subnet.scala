package com.daldatix.apidata.dataobjects.net

import java.net.InetAddress

import com.google.common.net.InetAddresses

/**
 * An IPv4 or IPv6 network in CIDR notation, e.g. "10.1.0.0/16". A bare address is a network of that
 * single host. Host bits of the given address are cleared, so "10.1.2.3/16" equals "10.1.0.0/16".
 */
final class Subnet(cidr: String) {
  private val (networkBytes: Array[Byte], prefixLength: Int) = {
    val (address, prefix) = cidr.trim.split("/", 2) match {
      case Array(a, p) => (InetAddresses.forString(a).getAddress, p.trim.toInt)
      case Array(a) => val bytes = InetAddresses.forString(a).getAddress; (bytes, bytes.length * 8)
    }
    require(prefix >= 0 && prefix <= address.length * 8, s"Invalid prefix length in subnet $cidr")
    (Subnet.mask(address, prefix), prefix)
  }

  /**
   * Whether ipAddress (a literal IP address) lies in this network; false for anything else.
   */
  def isInRange(ipAddress: String): Boolean = InetAddresses.isInetAddress(ipAddress) && {
    val address = InetAddresses.forString(ipAddress).getAddress
    address.length == networkBytes.length && Subnet.mask(address, prefixLength).sameElements(networkBytes)
  }

  override def equals(other: Any): Boolean = other match {
    case that: Subnet => prefixLength == that.prefixLength && networkBytes.sameElements(that.networkBytes)
    case _ => false
  }

  override def hashCode(): Int = 31 * java.util.Arrays.hashCode(networkBytes) + prefixLength

  override def toString: String = s"${InetAddresses.toAddrString(InetAddress.getByAddress(networkBytes))}/$prefixLength"
}

object Subnet {
  def apply(cidr: String): Subnet = new Subnet(cidr)

  private def mask(address: Array[Byte], prefixLength: Int): Array[Byte] = address.zipWithIndex.map { case (b, i) =>
    val bits = math.min(8, math.max(0, prefixLength - 8 * i))
    (b & (0xFF << (8 - bits))).toByte
  }
}
