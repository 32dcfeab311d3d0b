/*
 * Turns Akka HTTP route rejections into sendError responses that carry a status code and a
 * message. The builder tries its handlers in order. An empty rejection list means no route
 * matched, and it yields 404. The companion object provides the handler without mixing in the
 * trait.
 */
package com.daldatix.utils.common.api

import akka.http.scaladsl.model.StatusCodes._
import akka.http.scaladsl.server.AuthenticationFailedRejection.{CredentialsMissing, CredentialsRejected}
import akka.http.scaladsl.server._
import com.daldatix.apidata.json.FieldMissingException
import com.daldatix.utils.common.rest.ErrorHandlingMessage.sendError

/**
  * Standard rejection handler for HTTP endpoints.
  */
trait HttpRejectionHandler {
  def rejectionHandler =
    RejectionHandler.newBuilder()
      .handle {
        case MalformedRequestContentRejection(msg, cause) ⇒ {
          cause match {
            // A missing JSON field gives 422 with the parser's own message, and any other
            // malformed body gives 400.
            case _ : FieldMissingException => sendError(UnprocessableEntity, msg)
            case _ => {
              sendError(BadRequest, s"The request content was malformed: $msg")
            }
          }
        }
      }
      .handle {
        case MissingQueryParamRejection(paramName) => {
          sendError(BadRequest, s"Required query parameters: $paramName")
        }
      }
      .handleAll[MethodRejection] { methodRejections ⇒
        // All method rejections are handled together, so a path that accepts GET and POST reports
        // "Supported: GET or POST!".
        val names = methodRejections map (_.supported.name)
        sendError(MethodNotAllowed, s"Can't do that! Supported: ${names mkString " or "}!")
      }
      .handleAll[AuthenticationFailedRejection] {
        rejections =>
          // Only the first rejection's cause chooses the message.
          val rejectionMessage = rejections.head.cause match {
            case CredentialsMissing => "The resource requires authentication, which was not supplied with the request"
            case CredentialsRejected => "The supplied authentication is invalid"
          }
          sendError(Unauthorized, rejectionMessage)
      }
      .handleNotFound {
        sendError(NotFound, "Not Found")
      }
      .result()
}

object HttpRejectionHandler extends HttpRejectionHandler
