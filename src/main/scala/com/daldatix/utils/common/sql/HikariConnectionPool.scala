/*
 * Adapts a HikariCP data source to scalikejdbc's ConnectionPool, so connections are borrowed from
 * and closed through Hikari. The data source is built once, at construction, from the given URL,
 * user and password.
 */
package com.daldatix.utils.common.sql

import java.sql.Connection

import com.codahale.metrics.MetricRegistry
import com.zaxxer.hikari.HikariDataSource
import scalikejdbc.{ConnectionPool, ConnectionPoolSettings}

class HikariConnectionPool(
                            override val url: String,
                            override val user: String,
                            password: String,
                            override val settings: ConnectionPoolSettings = ConnectionPoolSettings(),
                            metricRegistry: Option[MetricRegistry]) extends ConnectionPool(url, user, password, settings) {
  override val dataSource: HikariDataSource = {

    val ds = new HikariDataSource
    ds.setUsername(user)
    ds.setPassword(password)
    ds.setJdbcUrl(url)
    // Metrics are registered only when a registry is supplied; None leaves the pool without
    // metrics.
    metricRegistry.foreach(ds.setMetricRegistry(_))
    ds
  }

  override def borrow(): Connection = dataSource.getConnection
  override def close(): Unit = dataSource.close()
}

object HikariConnectionPool {
  val NAME = "hikari"
}
