package com.daldatix.utils.common.api

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport._
import akka.http.scaladsl.model.{ContentTypes, HttpEntity, StatusCodes}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.ExceptionHandler
import akka.http.scaladsl.testkit.{RouteTest, TestFrameworkInterface}
import com.daldatix.apidata.json.JsObjectFieldValidation
import org.junit.Assert._
import org.junit.{After, Test}
import spray.json.DefaultJsonProtocol._
import spray.json._

class HttpRejectionHandlerTest extends RouteTest with TestFrameworkInterface {
  override def failTest(msg: String): Nothing = throw new AssertionError(msg)

  override def testExceptionHandler: ExceptionHandler = ExceptionHandler { case e: AssertionError => throw e }

  @After
  def tearDown(): Unit = cleanUp()

  case class Device(name: String)

  implicit object DeviceReader extends RootJsonReader[Device] with JsObjectFieldValidation {
    override def read(json: JsValue): Device = Device(requiredFieldAs[String](json.asJsObject, "name"))
  }

  private val route = handleRejections(HttpRejectionHandler.rejectionHandler) {
    path("devices") {
      post {
        entity(as[Device]) { device => complete(device.name) }
      }
    }
  }

  @Test
  def answersRejections(): Unit = {
    Post("/devices", HttpEntity(ContentTypes.`application/json`, """{"address":"127.0.0.1"}""")) ~> route ~> check {
      assertEquals(StatusCodes.UnprocessableEntity, status)
      assertTrue(responseAs[String].contains("name"))
    }
    Get("/devices") ~> route ~> check {
      assertEquals(StatusCodes.MethodNotAllowed, status)
      assertTrue(responseAs[String].contains("POST"))
    }
    Get("/other") ~> route ~> check {
      assertEquals(StatusCodes.NotFound, status)
    }
  }
}
