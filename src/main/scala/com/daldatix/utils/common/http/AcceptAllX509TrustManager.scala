/*
 * X509TrustManager whose checks never throw, so every client and server certificate chain is
 * accepted; it names no accepted issuers, returning an empty array.
 */
package com.daldatix.utils.common.http

import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * Trusts every certificate, for devices with self-signed certificates.
 */
object AcceptAllX509TrustManager extends X509TrustManager {
  override def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()

  override def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()

  override def getAcceptedIssuers: Array[X509Certificate] = Array.empty
}
