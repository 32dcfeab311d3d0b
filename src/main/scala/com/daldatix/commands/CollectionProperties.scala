/*
 * Loads HTTP and HTTPS port lists from a JSON file under one of two root directories. build tries
 * each path through load, which reads the file and parses it through readContent with the private
 * implicit format; a Try failure lets the next source apply.
 */
package com.daldatix.commands

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import com.daldatix.apidata.json.JsObjectFieldValidation
import com.daldatix.utils.common.UsingAutoCloseable.using
import spray.json._

import scala.io.Source
import scala.util.Try

case class CollectionProperties(httpPorts: Seq[Int] = Seq(),
                                httpsPorts: Seq[Int] = Seq())

object CollectionProperties extends SprayJsonSupport with DefaultJsonProtocol with JsObjectFieldValidation {

	private val COLLECTION_PROPS_KB_PATH = "src/collection_props.json"

	// Reads the base path first, then the override path, and falls back to empty properties
	def build(basePath: String, overridePath: String): CollectionProperties = {
		// Missing files, bad JSON or non-integer entries all make load fail, so a broken base file
		// is passed over silently.
		load(s"$basePath/$COLLECTION_PROPS_KB_PATH").getOrElse(
			load(s"$overridePath/$COLLECTION_PROPS_KB_PATH").getOrElse(CollectionProperties()))
	}

	private implicit val collectionPropertiesFormat = new RootJsonFormat[CollectionProperties] {
		val HTTP_PORTS_KEY = "httpPorts"
		val HTTPS_PORTS_KEY = "httpsPorts"

		// Empty port lists are left out of the written object
		override def write(obj: CollectionProperties): JsValue = {
			// For example, httpPorts Seq(80) with no HTTPS ports writes {"httpPorts":[80]}.
			JsObject(Map(HTTP_PORTS_KEY -> obj.httpPorts, HTTPS_PORTS_KEY -> obj.httpsPorts)
				.filter(_._2.nonEmpty)
				.mapValues(_.toJson))
		}

		override def read(json: JsValue): CollectionProperties = {
			// An absent key reads as an empty list, so a written object reads back unchanged.
			CollectionProperties(json.asJsObject.fields.getOrElse(HTTP_PORTS_KEY, JsArray()).convertTo[Seq[Int]],
				json.asJsObject.fields.getOrElse(HTTPS_PORTS_KEY, JsArray()).convertTo[Seq[Int]])
		}
	}

	private def readContent(content: String): CollectionProperties = content.parseJson.convertTo[CollectionProperties]

	/**
	 * The Source is closed after mkString; read and parse errors are caught by Try.
	 */
	private def load(path: String): Try[CollectionProperties] = Try(using[Source, String](Source.fromFile(path))(_.mkString)).map(readContent)
}
