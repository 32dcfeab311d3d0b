package com.daldatix.utils.common.http

import javax.net.ssl.{HostnameVerifier, SSLSession}

/**
 * Accepts every host name, for devices with self-signed certificates. A class, since it is instantiated by name.
 */
class AcceptAllHostnameVerifier extends HostnameVerifier {
  override def verify(hostname: String, session: SSLSession): Boolean = true
}
