package com.daldatix.commands.connectors.http

/**
 * A ports configuration object.
 *
 * @param ports A sequence of ports to check.
 */
case class HttpConfiguration(ports: Seq[Int])

object HttpConfig {
   val DEFAULT_HTTP_PORT = 80
   val DEFAULT_HTTPS_PORT = 443
   val HTTP_PORT = "HTTP_Port"
   val HTTPS_PORT = "HTTPS_Port"
}
