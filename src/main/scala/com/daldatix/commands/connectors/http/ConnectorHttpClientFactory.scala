package com.daldatix.commands.connectors.http

import akka.http.scaladsl.{ConnectionContext, HttpsConnectionContext}
import akka.http.scaladsl.model.headers.{Authorization, BasicHttpCredentials}
import akka.http.scaladsl.model.{HttpRequest, Uri}
import akka.stream.ActorMaterializer
import com.daldatix.apidata.collector.clients.{HttpBasicAuthentication, HttpCredentials}
import com.daldatix.utils.common.FutureHelper
import javax.net.ssl.SSLContext

import scala.collection.Set
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
 * This constructs HTTP clients for a specific connection scheme (e.g. HTTP or HTTPS), per configuration.
 * Only 'basic' authentication scheme is currently supported.
 *
 * @param httpConfiguration The configuration object.
 * @param scheme The connection scheme (e.g. HTTP or HTTPS) for which to construct clients.
 */
class ConnectorHttpClientFactory(httpConfiguration: HttpConfiguration, scheme: String)
                                (implicit val materializer: ActorMaterializer) {

   /**
    * Connects to a device as configured.
    *
    * @param host The device host address.
    * @param hostNickname The device host address nickname (used for errors).
    * @param credentials The credentials. Currently only 'basic' authentication is supported.
    * @return A future for an HTTP client matching the given host address and working to one of the configurations.
    */
   def connect(host: String, hostNickname: String, credentials: Set[HttpCredentials]): Future[ConnectorHttpClient] = {
      val ports = httpConfiguration.ports.toSet
      val basicCredentials = credentials.collect {
         case HttpBasicAuthentication(username, password) => BasicHttpCredentials(username, password)
      }

      if (ports.isEmpty) {
         Future.failed(new IllegalArgumentException(s"No ports are configured"))
      } else {
         val attemptedFuture = for {
            host <- Try(Uri.Host(host))
            context <- createContext()
         } yield tryClientsPerPort(ports, host, context, basicCredentials)

         attemptedFuture match {
            case Success(future) => future
            case Failure(e) => Future.failed(new Exception(s"Failed to connect to $hostNickname ($host)", e))
         }
      }
   }

   private def createContext(): Try[HttpsConnectionContext] = {
      Try {
         // The JVM's default trust store checks the certificate, and the client context checks the host name.
         ConnectionContext.httpsClient(SSLContext.getDefault)
      }
   }

   private def tryClientsPerPort(ports: Set[Int], host: Uri.Host, context: HttpsConnectionContext,
                                 credentials: Set[BasicHttpCredentials]): Future[ConnectorHttpClient] = {
      val requests = Set(HttpRequest()) ++ credentials.map(c => HttpRequest().withHeaders(new Authorization(c)))

      val responses = ports.flatMap { port =>
         val client = new ConnectorHttpClient(host, port, scheme, context)
         requests.map { request =>
            client.execute(request).map { response =>
               response.discardEntityBytes()
               response
            }(materializer.executionContext).flatMap { response =>
               if (response.status.isSuccess()) {
                  Future.successful(client)
               } else {
                  Future.failed(new Exception(s"Http response for port $port failed with status: ${response.status}"))
               }
            }(materializer.executionContext)
         }
      }

      FutureHelper.firstSucceededOf(responses)(materializer.executionContext)
   }
}
