package com.daldatix.commands.connectors.http

import akka.actor.{ActorRef, Props}
import akka.http.scaladsl.model.headers.{Authorization, BasicHttpCredentials}
import akka.http.scaladsl.model.{HttpEntity, HttpHeader, HttpRequest, StatusCodes, Uri, HttpResponse => AkkaHttpResponse}
import akka.pattern.pipe
import akka.stream.{ActorMaterializer, ActorMaterializerSettings}
import akka.util.ByteString
import com.daldatix.apidata.collector.clients._
import com.daldatix.commands.GlobalVariablesNames._
import com.daldatix.commands.remote.HttpOperation
import com.daldatix.commands.connectors.ConnectorProtocol
import com.daldatix.commands.connectors.messages._
import com.daldatix.utils.common.StringHelper.{format, formatUnchecked}
import com.daldatix.utils.common.TryHelper._
import com.daldatix.utils.common.akka.{DaldatixActor, ReceiveHelper}
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.instrument.measures.metrics.Timer
import com.daldatix.utils.common.logging.DeviceLogging

import scala.collection.Set
import scala.collection.immutable.Seq
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/**
  * Manages an HTTP connection.
  *
  */
class HttpActor(httpConfiguration: HttpConfiguration, scheme: String, commandsMeasurer: MetricMeasurer)(implicit val metricMeasurer: MetricMeasurer) extends DaldatixActor with DeviceLogging {

  import HttpActor._

  /**
   * Streams run on this actor's own dispatcher, so reading response bodies shares the dispatcher
   * set in props.
   */
  private implicit val materializer = ActorMaterializer(ActorMaterializerSettings(context.system).withDispatcher(context.props.dispatcher))

  private val clientFactory = new ConnectorHttpClientFactory(httpConfiguration, scheme)

  /**
   * Operations whose HttpOperationResponse has not yet reached this actor. The client's busy count drops as soon as the
   * response arrives, before its body is read and its result is piped here.
   */
  private var pendingOperations = 0

  // Start behavior
  override def receive = disconnected

  /**
    * Handles messages while the connector is disconnected.
    *
    * @return
    */
  private def disconnected: Receive = {
    def instructions: PartialFunction[ConnectorInstruction, Unit] = {
      case Connect(host, hostNickname, details: HttpsConnectionDetails) =>
        val credentials = details.credentials
        deviceLog(host).info("connecting")
        // Go to connecting state
        val initiator = sender()
        clientFactory
          .connect(host, hostNickname, credentials).map(SuccessfulHttpConnectionAttempt)
          .recover { case e => FailedHttpConnectionAttempt(e) }
          .pipeTo(self)
        // The attempt result is piped to self, so it is handled by whichever state is current when
        // it arrives, either connecting or disconnecting.
        changeState(connecting(initiator, credentials, host), "connecting")
      case request: Execute if request.operation.isInstanceOf[HttpOperation] =>
        // An Execute with a non-HTTP operation does not match here and is left to other handlers.
        sender() ! ConnectorExecutionFailed(PROTOCOL, request.commandName, request.dynamicVariables, Duration.Zero, "Connector is disconnected")
      case GetStatus | Disconnect =>
        sender() ! Disconnected(PROTOCOL)
    }

    ReceiveHelper.customReceiveToGeneric(instructions)
  }

  /**
    * Handles messages while the connector is attempting connection.
    *
    * @param initiator   The initiator of the connection. The actor that will be notified once connection is complete.
    * @param credentials The credentials.
    * @param host        The hostname / IP.
    * @return
    */
  private def connecting(initiator: ActorRef, credentials: Set[HttpCredentials], host: String): Receive = {
    def instructions: PartialFunction[ConnectorInstruction, Unit] = {
      case Connect(_, _, _: HttpsConnectionDetails) =>
        sender() ! ConnectionFailed(PROTOCOL, "Already attempting connection")
      case request: Execute if request.operation.isInstanceOf[HttpOperation] =>
        sender() ! ConnectorExecutionFailed(PROTOCOL, request.commandName, request.dynamicVariables, Duration.Zero, "Connector is attempting connection")
      case GetStatus =>
        sender() ! AttemptingConnection(PROTOCOL)
      case Disconnect =>
        initiator ! ConnectionFailed(PROTOCOL, "Connector was requested to disconnect before establishing a connection")
        sender() ! Disconnected(PROTOCOL)
        deviceLog(host).info("disconnecting")
        // The client is null here, but no operation ever started before the connection, so no
        // HttpOperationResponse can reach this state to use it. Only the pending attempt result
        // arrives, and that ends the disconnection. The connect initiator is kept in the set, so
        // it gets Disconnected after its ConnectionFailed.
        changeState(disconnecting(null, Set(initiator), host), "disconnecting (no client)")
    }

    def attempts: PartialFunction[HttpConnectionAttempt, Unit] = {
      case SuccessfulHttpConnectionAttempt(client) =>
        deviceLog(host).info("successfully connected")
        // Go to connected state
        changeState(connected(client, credentials, host), "connected")
        initiator ! ConnectionEstablished(PROTOCOL, Connected(PROTOCOL, client.availableConnections(), client.busyConnections()))
      case FailedHttpConnectionAttempt(cause) =>
        deviceLog(host).info("failed to connected")
        // Go to disconnected state
        changeState(disconnected, "disconnected")
        initiator ! ConnectionFailed(PROTOCOL, "Couldn't establish connection", Some(cause))
    }

    ReceiveHelper.join(
      ReceiveHelper.customReceiveToGeneric(instructions),
      ReceiveHelper.customReceiveToGeneric(attempts)
    )
  }

  /**
    * Handles messages while the connector is connected.
    *
    * @param client      The HTTP client.
    * @param credentials The credentials.
    * @param host        The hostname / IP.
    * @return
    */
  private def connected(client: ConnectorHttpClient, credentials: Set[HttpCredentials], host: String): Receive = {
    def instructions: PartialFunction[ConnectorInstruction, Unit] = {
      case Connect(_, _, _: HttpsConnectionDetails) =>
        sender() ! ConnectionFailed(PROTOCOL, "Connector is already connected")
      case Execute(operation: HttpOperation, commandName, dynamicVariables, tags) =>
        // The requester travels inside HttpOperationResponse because the result is routed back
        // through self, where sender() is this actor.
        val requester = sender()
        // Parse the http request from the operation and variables
        parseRequest(operation, dynamicVariables, tags, credentials) match {
          case Success(request) =>
            // Compile the result future once we receive the response
            val timer = commandsMeasurer.getTimer(s"http-operation:$commandName").time()
            val futureResponse = client.execute(request)
            val futureResult = processResponse(futureResponse, commandName, dynamicVariables, timer)
              .map(HttpOperationResponse(requester, _))
            // Add callback to resolve result to a message
            pendingOperations += 1
            futureResult pipeTo self
          case Failure(e) =>
            requester ! ConnectorExecutionFailed(PROTOCOL, commandName, dynamicVariables, Duration.Zero, "Failed to parse operation", Some(e))
        }
      case GetStatus =>
        sender() ! Connected(PROTOCOL, client.availableConnections(), client.busyConnections())
      case Disconnect =>
        val initiator = sender()
        // If there are no pending operations then disconnect
        if (pendingOperations == 0) {
          deviceLog(host).info("disconnected")
          // Go to disconnected state
          changeState(disconnected, "disconnected")
          initiator ! Disconnected(PROTOCOL)
        } else {
          deviceLog(host).info("disconnecting")
          // Go to disconnecting state
          changeState(disconnecting(client, Set(initiator), host), "disconnecting (with client)")
        }
    }

    def httpResponse: PartialFunction[HttpOperationResponse, Unit] = {
      case HttpOperationResponse(requester, result) =>
        pendingOperations -= 1
        requester ! result
    }

    ReceiveHelper.join(
      ReceiveHelper.customReceiveToGeneric(instructions),
      ReceiveHelper.customReceiveToGeneric(httpResponse)
    )
  }

  /**
    * Handles messages while the connector is disconnecting (connected but becoming disconnected soon).
    *
    * @param client     The HTTP client.
    * @param initiators The initiators of the disconnection. The actors that will be notified once disconnection is complete.
    * @return
    */
  private def disconnecting(client: ConnectorHttpClient, initiators: Set[ActorRef], host: String): Receive = {
    def finishDisconnection(): Unit = {
      deviceLog(host).info("disconnected")
      // Go to disconnected state
      changeState(disconnected, "disconnected")
      initiators.foreach(_ ! Disconnected(PROTOCOL))
    }

    def instructions: PartialFunction[ConnectorInstruction, Unit] = {
      case Connect(_, _, _: HttpsConnectionDetails) =>
        sender() ! ConnectionFailed(PROTOCOL, "Connector is disconnecting")
      case e: Execute if e.operation.isInstanceOf[HttpOperation] =>
        sender() ! ConnectorExecutionFailed(PROTOCOL, e.commandName, e.dynamicVariables, Duration.Zero, "Connector is disconnecting")
      case GetStatus =>
        sender() ! Disconnecting(PROTOCOL)
      case Disconnect =>
        // Every extra Disconnect sender is added and notified on completion. Repeat requests from
        // the same actor collapse in the Set.
        changeState(disconnecting(client, initiators + sender(), host))
    }

    def attempts: PartialFunction[HttpConnectionAttempt, Unit] = {
      // This only fires when disconnection began during connecting. Even a successful attempt is
      // dropped, and its client is never used.
      case _ =>
        // Connection attempt finished (meaning it didn't before) - disconnect immediately
        finishDisconnection()
    }

    def httpResponse: PartialFunction[HttpOperationResponse, Unit] = {
      case HttpOperationResponse(requester, result) =>
        pendingOperations -= 1
        requester ! result
        // The result is sent before the zero check, so the last requester receives its reply
        // before the initiators get Disconnected.
        if (pendingOperations == 0) {
          finishDisconnection()
        }
    }

    ReceiveHelper.join(
      ReceiveHelper.customReceiveToGeneric(instructions),
      ReceiveHelper.customReceiveToGeneric(attempts),
      ReceiveHelper.customReceiveToGeneric(httpResponse)
    )
  }

  /**
    * Parses a [[HttpOperation]] into an [[HttpRequest]].
    *
    * @param operation        The operation to parse.
    * @param dynamicVariables Dynamic variables to use in the operation.
    * @param credentials      Credentials to use in the operation.
    * @return A [[Try]] holding the [[HttpRequest]] or the exception thrown.
    */
  private def parseRequest(operation: HttpOperation, dynamicVariables: Map[String, String], tags: Map[String, String], credentials: Set[HttpCredentials]): Try[HttpRequest] = {
    /**
      * Parses the uri in the operation, filling in the variables provided.
      *
      * @return A [[Try]] holding the [[Uri]] or the exception thrown.
      */
    def parseUri(variables: Map[String, String]): Try[Uri] = {
      Try(Uri(formatUnchecked(operation.url, variables)))
    }

    /**
      * Parses the headers in the operation, filling in the variables provided.
      *
      * @return A [[Try]] holding the [[HttpHeader]]s or the exception thrown.
      */
    def parseHeaders(variables: Map[String, String]): Try[Seq[HttpHeader]] = {
      def parseHeader(key: String, value: String): Try[HttpHeader] = HttpHeader.parse(key, value) match {
        case HttpHeader.ParsingResult.Ok(header, _) => Success(header)
        case HttpHeader.ParsingResult.Error(info) => Failure(new Exception(s"Failed to parse header: ($key -> $value). Info: $info"))
      }

      def parseRawHeader(rawKey: String, rawValue: String): Try[HttpHeader] = for {
        // Both the header name and its value are filled from the variables before the header is
        // parsed.
        key <- format(rawKey, variables)
        value <- format(rawValue, variables)
        header <- parseHeader(key, value)
      } yield header

      operation.headers.map { case (headerKey, headerValue) => parseRawHeader(headerKey, headerValue) }.to[Seq].flattenAttempts
    }

    // Create body
    val entity = operation.body.map(HttpEntity(_)).getOrElse(HttpEntity.Empty)
    // Create request
    val variables = dynamicVariables ++ tags
    // Tags override dynamic variables that share a key, because the right side of ++ wins.
    val requestAttempt = for {
      uri <- parseUri(variables)
      headers <- parseHeaders(variables)
    } yield HttpRequest(operation.method, uri, headers, entity)
    // Apply credentials and return the result
    requestAttempt
      .flatMap(withCredentials(_, credentials))
      .flatMap(requestWithCredentials => format(requestWithCredentials.uri.toString, Map.empty).map(_ => requestWithCredentials))
  }

  /**
    * Adds the credentials to an HTTP request.
    *
    */
  private def withCredentials(request: HttpRequest, credentials: Set[HttpCredentials]): Try[HttpRequest] = {

    /** *
      * Formats the uri of the request with the credentials.
      *
      * @return
      */
    def parseUris(credentialsVars: Map[String, String]): Try[Uri] = {
      Try(Uri(formatUnchecked(request.uri.toString, credentialsVars)))
    }

    /**
      * Validates there is at most 1 set of credentials that changes the url.
      *
      */
    def validateAtMostOneDifferentUri(uris: Set[Uri]): Try[Unit] = {
      // Each credential yields its own candidate URI. Only one may differ from the original. With
      // an ApiKey and basic auth, if only the key alters the url the request proceeds, but if both
      // alter it the request fails. Equal rewritten URIs collapse in the Set and count once.
      if (uris.filter(_ != request.uri).size > 1) {
        Failure(new Exception(s"More than one credentials method used in request: ${request.uri}"))
      } else {
        Success(Unit)
      }
    }

    // Compile the credentials variables to support multiple credentials
    val credentialsVars = credentials.map {
      case ApiKey(key) => Map(s"$CREDENTIALS_PREFIX.$API_KEY_TAG" -> key)
      case HttpBasicAuthentication(username, password) => Map(s"$CREDENTIALS_PREFIX.$USERNAME_TAG" -> username, s"$CREDENTIALS_PREFIX.$PASSWORD_TAG" -> password)
    }

    // Compute the resulting request
    for {
      // Each credential is substituted into the URI on its own. If one changes it, that URI is
      // used and no Authorization header is added. Otherwise the first HttpBasicAuthentication in
      // the set becomes a basic Authorization header. With no credentials the request is returned
      // unchanged.
      uris <- credentialsVars.map(parseUris).flattenAttempts
      _ <- validateAtMostOneDifferentUri(uris)
    } yield uris.find(_ != request.uri) // If there is one that returns a different url
      .map(uri => request.copy(uri = uri)) // Then set it in the request
      .getOrElse(credentials.collectFirst { case HttpBasicAuthentication(username, password) => request.copy(headers = request.headers :+ Authorization(BasicHttpCredentials(username, password))) }
      .getOrElse(request))
  }

  /**
    * Processes the response from the request. For example, may render the body.
    *
    * @param futureResponse   The future response of the request.
    * @param commandName      The name of the command.
    * @param dynamicVariables The dynamic variables in the request.
    * @param timer            A timer tracking the time it takes to get the response back and process it.
    * @return A [[ConnectorExecutionResult]] representing the result.
    */
  private def processResponse(futureResponse: Future[AkkaHttpResponse], commandName: String, dynamicVariables: Map[String, String], timer: Timer): Future[ConnectorExecutionResult] = {
    def fail(reason: String, cause: Option[Throwable] = None): ConnectorExecutionFailed = {
      // The timer is stopped whichever way the response ends, and 0 seconds is reported when stop
      // yields no duration.
      ConnectorExecutionFailed(PROTOCOL, commandName, dynamicVariables, timer.stop().getOrElse(0 seconds), reason, cause)
    }

    futureResponse.flatMap { response =>
      // The body is read for every status, so error bodies can be put into the failure message.
      // This also drains the entity, which Akka HTTP needs before the connection can be reused.
      response.entity.dataBytes.runFold(ByteString(""))(_ ++ _).map(_.utf8String).map { body =>
        // Only exactly 200 counts as success. Other 2xx statuses such as 204 are reported as
        // failures, with the body included.
        if (response.status == StatusCodes.OK) {
          ConnectorExecutionSucceeded(PROTOCOL, commandName, dynamicVariables, timer.stop().getOrElse(0 seconds), body)
        } else {
          fail(s"Operation failed with status: ${response.status}. Body: $body")
        }
      } recover {
        // This recover covers only body reading and decoding. Failure of the request itself is
        // caught by the outer recover.
        case e => fail(s"Failed to get body of response with status: ${response.status}", Some(e))
      }
    } recover {
      case e => fail(s"Operation failed before getting a response", Some(e))
    }
  }

}

object HttpActor {

  private val PROTOCOL = HttpProtocol

  /**
    * Creates the Props of [[HttpActor]].
    *
    * @return The Props.
    */
  def props(httpConfiguration: HttpConfiguration, scheme: String, commandsMeasurer: MetricMeasurer)(implicit metricMeasurer: MetricMeasurer): Props = {
    Props(new HttpActor(httpConfiguration, scheme, commandsMeasurer)).withDispatcher("akka.dispatchers.http-actor-dispatcher")
  }

  /**
    * The protocol to encode and decode HTTP connections, operations and results.
    */
  object HttpProtocol extends ConnectorProtocol {
    override val name: String = "https"
  }

  /**
    * The details representing a connection over HTTPS.
    *
    * @param credentials The credentials to connect with.
    */
  case class HttpsConnectionDetails(credentials: Set[HttpCredentials]) extends ConnectionDetails {
    override val protocol: ConnectorProtocol = HttpProtocol
  }

  // Internal protocol

  sealed private trait HttpConnectionAttempt

  private case class SuccessfulHttpConnectionAttempt(client: ConnectorHttpClient) extends HttpConnectionAttempt

  private case class FailedHttpConnectionAttempt(cause: Throwable) extends HttpConnectionAttempt

  /**
   * This is handled only in the connected and disconnecting states.
   */
  private case class HttpOperationResponse(requester: ActorRef, result: ConnectorExecutionResult)

}
