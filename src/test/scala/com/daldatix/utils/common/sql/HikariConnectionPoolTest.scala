/*
 * Checks that HikariConnectionPool hands out working JDBC connections over an in-memory H2
 * database, running parameterised statements, and that it reports into a given metric registry.
 * Nested finally blocks return the connection and close the pool even when an assertion fails.
 */
package com.daldatix.utils.common.sql

import com.codahale.metrics.MetricRegistry
import org.junit.Assert._
import org.junit.Test

class HikariConnectionPoolTest {

  @Test
  def borrowAndQueryWithParameters(): Unit = {
    val registry = new MetricRegistry
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
    // table survives.
    val pool = new HikariConnectionPool("jdbc:h2:mem:pool-test;DB_CLOSE_DELAY=-1", "sa", "", metricRegistry = Some(registry))
    try {
      val connection = pool.borrow()
      try {
        connection.createStatement().execute("create table device(ip varchar(45), name varchar(64))")
        val insert = connection.prepareStatement("insert into device values (?, ?)")
        insert.setString(1, "127.0.0.1")
        insert.setString(2, "r1")
        insert.executeUpdate()

        val select = connection.prepareStatement("select name from device where ip = ?")
        select.setString(1, "127.0.0.1")
        val result = select.executeQuery()
        assertTrue(result.next())
        assertEquals("r1", result.getString(1))
      } finally {
        connection.close()
      }
      // The pool has registered its metrics in the registry it was given.
      assertFalse(registry.getMetrics.isEmpty)
    } finally {
      pool.close()
    }
  }
}
