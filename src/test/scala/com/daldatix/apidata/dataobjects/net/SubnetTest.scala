/*
 * JUnit checks of Subnet: membership across a prefix boundary, single addresses, IPv6, equality by
 * normalised network and prefix, and refusal of an oversized prefix.
 */
package com.daldatix.apidata.dataobjects.net

import org.junit.Assert._
import org.junit.Test

class SubnetTest {

  @Test
  def addressIsInRangeOnlyInsideTheNetwork(): Unit = {
    val subnet = Subnet("10.1.2.3/23")

    assertTrue(subnet.isInRange("10.1.2.0"))
    assertTrue(subnet.isInRange("10.1.3.255"))
    assertFalse(subnet.isInRange("10.1.4.0"))
    assertFalse(subnet.isInRange("not-an-ip"))
    assertTrue(Subnet("10.1.1.1").isInRange("10.1.1.1"))
    assertFalse(Subnet("10.1.1.1").isInRange("10.1.1.2"))
    assertTrue(Subnet("fd00::/8").isInRange("fd12::1"))
    assertFalse(Subnet("fd00::/8").isInRange("10.1.1.1"))
  }

  @Test
  def subnetsAreEqualByNetworkAndPrefix(): Unit = {
    assertEquals(Set(Subnet("10.1.0.0/16")), Set(Subnet("10.1.2.3/16"), Subnet(" 10.1.0.0/16")))
    assertNotEquals(Subnet("10.1.0.0/16"), Subnet("10.1.0.0/24"))
    assertEquals("10.1.0.0/16", Subnet("10.1.2.3/16").toString)
  }

  @Test(expected = classOf[IllegalArgumentException])
  def prefixLongerThanTheAddressIsRefused(): Unit = Subnet("10.0.0.0/33")
}
