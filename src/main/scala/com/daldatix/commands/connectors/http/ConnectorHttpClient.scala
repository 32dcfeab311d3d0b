package com.daldatix.commands.connectors.http

import akka.http.scaladsl.Http
import akka.http.scaladsl.HttpsConnectionContext
import akka.http.scaladsl.model.{HttpRequest, HttpResponse, Uri}
import akka.stream.ActorMaterializer
import com.daldatix.utils.common.concurrency.ReadersWriterLockHelper

import scala.concurrent.Future

/**
 * An HTTP client that sends every request to a single host and port,
 * regardless of the address provided on the request URI.
 *
 * @param host The target host address.
 * @param port The target host port.
 * @param scheme  The target service scheme (e.g. 'http' or 'https').
 * @param context The SSL context provider.
 * @param materializer The actor materializer.
 */
class ConnectorHttpClient(host: Uri.Host, port: Int, scheme: String, context: HttpsConnectionContext)
                         (implicit val materializer: ActorMaterializer) extends ReadersWriterLockHelper {

   // NOTE: no support for pool size for now

   @volatile private var openRequests = 0

   /**
    * Starts an HTTP request and returns a future for the response.
    * @param request The HTTP request. The host and port patterns are ignored, and the ones provided upon construction are
    *                used instead.
    * @return A future for the HTTP response.
    */
   def execute(request: HttpRequest): Future[HttpResponse] = {
      val authority = request.uri.authority.copy(
         host = host,
         port = port
      )
      val uri = request.uri.copy(
         authority = authority,
         scheme = scheme
      )
      val finalRequest = request.copy(uri = uri)

      write {
         openRequests += 1
      }

      Http()(materializer.system)
        .singleRequest(finalRequest, context)
        .andThen {
           case trial =>
              write {
                 openRequests -= 1
              }
              trial
        }(materializer.executionContext)
   }

   def availableConnections(): Int = Int.MaxValue

   def busyConnections(): Int = read {
      openRequests
   }
}
