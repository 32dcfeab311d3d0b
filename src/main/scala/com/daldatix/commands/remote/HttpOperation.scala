/*
 * Holds an HTTP request as plain data (a URL, a method that defaults to GET, headers that default
 * to empty and an optional body) and binds it to the HTTP connector protocol.
 */
package com.daldatix.commands.remote

import akka.http.scaladsl.model.HttpMethod
import akka.http.scaladsl.model.HttpMethods._
import com.daldatix.commands.connectors.ConnectorProtocol
import com.daldatix.commands.connectors.http.HttpActor.HttpProtocol
import com.typesafe.scalalogging.StrictLogging

case class HttpOperation(url:String, method:HttpMethod = GET, headers:Map[String, String] = Map(), body:Option[String] = None) extends RemoteOperation with StrictLogging {
  override def protocol: ConnectorProtocol = HttpProtocol
  /**
   * The only required tag is the protocol's name mapped to the string "true".
   */
  override def requiredTags: Map[String, String] = Map(protocol.name -> "true")
  override def toString() = s"HttpOperation($method '$url', headers: $headers, body: $body)"
}
