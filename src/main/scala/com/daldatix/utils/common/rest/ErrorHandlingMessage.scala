package com.daldatix.utils.common.rest

import akka.http.scaladsl.model.{ContentTypes, HttpEntity, HttpResponse, StatusCode}
import akka.http.scaladsl.server.Directives.complete
import akka.http.scaladsl.server.Route
import spray.json.{JsObject, JsString}

object ErrorHandlingMessage {

  /**
   * Completes the request with the status and the JSON body `{"error":"<message>"}`.
   */
  def sendError(status: StatusCode, message: String): Route =
    complete(HttpResponse(status, entity = HttpEntity(ContentTypes.`application/json`,
      JsObject("error" -> JsString(message)).compactPrint)))
}
