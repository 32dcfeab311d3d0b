/*
 * A remote operation declares the connector protocol it needs and the tags it requires.
 */
package com.daldatix.commands.remote

import com.daldatix.commands.connectors.ConnectorProtocol
trait RemoteOperation {
  def protocol: ConnectorProtocol
  def requiredTags: Map[String, String]
}
