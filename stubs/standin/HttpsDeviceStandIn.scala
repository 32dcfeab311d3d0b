// STAND-IN for a network device's HTTPS API (a device): see the class comment below.
package standin

import java.io.FileInputStream
import java.nio.file.{Path, Paths}
import java.security.KeyStore

import akka.actor.ActorSystem
import akka.http.scaladsl.{ConnectionContext, Http}
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.server.directives.Credentials
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import scala.concurrent.Await
import scala.concurrent.duration._

/**
  * Stand-in for a network device's HTTPS API: an akka-http HTTPS server on loopback with the self-signed certificate of
  * `stubs/standin/https-device.p12` (password `standin`, SAN IP:127.0.0.1). `GET /` answers 200; other paths serve the
  * files under `root`. With `basicAuth` every request needs that user and password; with `apiKey` every file request
  * needs a query parameter holding the key.
  */
class HttpsDeviceStandIn(root: Path,
                         basicAuth: Option[(String, String)] = None,
                         apiKey: Option[String] = None,
                         keystore: Path = HttpsDeviceStandIn.DefaultKeystore)(implicit system: ActorSystem) {

  @volatile private var binding: Option[Http.ServerBinding] = None

  private def authenticated(inner: Route): Route = basicAuth match {
    case Some((user, password)) =>
      authenticateBasic("device", {
        case p @ Credentials.Provided(`user`) if p.verify(password) => Some(user)
        case _ => None
      })(_ => inner)
    case None => inner
  }

  private def withApiKey(inner: Route): Route = apiKey match {
    case Some(key) => parameterMap { params =>
      if (params.values.exists(_ == key)) inner else complete(StatusCodes.Unauthorized, "wrong or missing API key")
    }
    case None => inner
  }

  val route: Route = authenticated {
    get {
      pathSingleSlash(complete("HTTPS device stand-in")) ~ withApiKey(getFromDirectory(root.toString))
    }
  }

  /** Binds to 127.0.0.1 (port 0: any free port) and returns the bound port. */
  def start(port: Int = 0): Int = {
    val bound = Await.result(Http().newServerAt("127.0.0.1", port).enableHttps(ConnectionContext.httpsServer(sslContext())).bind(route), 10.seconds)
    binding = Some(bound)
    bound.localAddress.getPort
  }

  def stop(): Unit = binding.foreach(b => Await.ready(b.unbind(), 10.seconds))

  private def sslContext(): SSLContext = {
    val password = HttpsDeviceStandIn.KeystorePassword.toCharArray
    val store = KeyStore.getInstance("PKCS12")
    val in = new FileInputStream(keystore.toFile)
    try store.load(in, password) finally in.close()
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(store, password)
    val context = SSLContext.getInstance("TLS")
    context.init(keyManagers.getKeyManagers, null, null)
    context
  }
}

object HttpsDeviceStandIn {
  val DefaultKeystore: Path = Paths.get("stubs", "standin", "https-device.p12")
  val KeystorePassword = "standin"

  /** `HttpsDeviceStandIn <root folder> <port> [<user>:<password>] [<api key>]`; runs until killed. */
  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem = ActorSystem("https-device")
    val basicAuth = args.lift(2).filter(_.contains(':')).map(s => (s.takeWhile(_ != ':'), s.dropWhile(_ != ':').drop(1)))
    val port = new HttpsDeviceStandIn(Paths.get(args(0)), basicAuth, args.lift(3).filter(_.nonEmpty)).start(args(1).toInt)
    println(s"HTTPS device stand-in on https://127.0.0.1:$port/ serving ${args(0)}")
  }
}
