/*
 * Turns YAML text into an HttpOperation. The text is parsed as YAML, then the method, headers, url
 * and body fields are read in turn, each as a Try, and the first failure stops the chain. Missing
 * fields fall back to GET, no headers, an empty url and no body.
 */
package com.daldatix.commands.dsl.remote

import akka.http.scaladsl.model.{HttpMethod, HttpMethods, Uri}
import com.daldatix.commands.dsl.YamlParser
import com.daldatix.commands.dsl.remote.HttpOperationDslCompiler._
import com.daldatix.commands.remote.HttpOperation
import com.daldatix.utils.common.TryHelper._
import net.jcazevedo.moultingyaml.{YamlObject, YamlString, YamlValue}

import scala.reflect.runtime.universe._
import scala.util.{Failure, Success, Try}

/**
 * Compiler for HTTP operations:
 * <code>
 *	   - type : HTTP
 *       method: POST
 *       url: https://www.google.com
 *       headers:
 *         Content-Type: text/plain
 *       body: |+
 *         just-some string
 * </code>
 */
class HttpOperationDslCompiler(private[this] val yamlParser: YamlParser) extends RemoteOperationDslCompiler[String] {
  /**
   * The steps run in this order through Try.flatMap, so a bad method fails before the headers or
   * url are checked.
   */
  override def compile(dsl: String): Try[HttpOperation] = for {
    yaml <- yamlParser.parse(dsl)
    method <- parseMethod(yaml)
    headers <- parseHeaders(yaml)
    url <- parseUrl(yaml)
    body <- parseBody(yaml)
  } yield new HttpOperation(url, method, headers, body)

  /**
   * Reports String as this compiler's output type tag.
   */
  override def outputType: TypeTag[String] = typeTag[String]

  private def parseMethod(yaml: YamlValue): Try[HttpMethod] = {
    yaml.asYamlObject.fields.get(YamlString(DSL_KEY_METHOD)) match {
      case Some(YamlString(rawMethod)) =>
        // The raw value is upper-cased before lookup, so "post" matches POST. A name Akka does not
        // know fails here; a known one outside METHODS fails below.
        HttpMethods.getForKey(rawMethod.toUpperCase)
          .map(Success(_))
          .getOrElse(Failure(new Exception(s"Unrecognized HTTP method: $rawMethod")))
          .flatMap(method => {
            if (METHODS.contains(method)) {
              Success(method)
            } else {
              Failure(new Exception(s"HTTP method $rawMethod not allowed. Accepted methods: ${METHODS.map(_.value).toString}"))
            }
          })

      case Some(other) => Failure(new Exception(s"Method should be a string, but got: $other"))
      case None        => Success(DEFAULT_METHOD)
    }
  }

  private def parseHeaders(yaml: YamlValue): Try[Map[String, String]] = {
    yaml.asYamlObject.fields.get(YamlString(DSL_KEY_HEADERS)) match {
      // Each entry must be a string pair, and one non-string key or value makes the whole header
      // map fail.
      case Some(YamlObject(headerMap)) => headerMap.map {
        case (YamlString(key), YamlString(value)) => Success(key -> value)
        case (key, value)                         => Failure(new Exception(s"Parsing Error: Unknown headers key/value type: $key -> $value"))
      }.flattenAttempts.map(_.toMap)

      case Some(_) => Failure(new Exception(s"Parsing Error: headers should be key/value format"))
      case None    => Success(Map())
    }
  }

  private def parseUrl(yaml: YamlValue): Try[String] = {
    yaml.asYamlObject.fields.get(YamlString(DSL_KEY_URL)) match {
      case Some(YamlString(url)) => validateUrl(url)

      case Some(_) => Failure(new Exception(s"Parsing Error: url should be a string format"))
      // A missing url yields an empty string rather than a failure.
      case None    => Success("")
    }
  }

  private def parseBody(yaml: YamlValue): Try[Option[String]] = {
    yaml.asYamlObject.fields.get(YamlString(DSL_KEY_BODY)) match {
      case Some(YamlString(body)) => Success(Some(body))

      case Some(_) => Failure(new Exception(s"Parsing Error: $DSL_KEY_BODY should be a string format"))
      case None    => Success(None)
    }
  }

  private def validateUrl(url: String): Try[String] = {
    // A url starting with ':' is checked only from its first '/', so ':8080/api' parses '/api'.
    // With no '/', indexOf gives -1, substring throws, and Try turns that into a failure.
    if (url.startsWith(":")) {
      // This a case for partial URL (without host)

      Try {
        Uri(url.substring(url.indexOf("/")))
      } match {
        // On success the original text is returned, not the parsed Uri, so a partial url keeps its
        // ':' prefix.
        case Success(_) => Success(url)
        case Failure(t) => Failure(new Exception("Failed to parse URL", t))
      }
    } else {
      Try {
        Uri(url)
      } match {
        case Success(_) => Success(url)
        case Failure(t) => Failure(new Exception("Failed to parse URL", t))
      }
    }
  }
}

object HttpOperationDslCompiler {
  val OPERATION_NAME = "HTTP"

  private val DEFAULT_METHOD = HttpMethods.GET
  /**
   * These are the allowed methods. Any other valid HTTP method, such as DELETE, is rejected in
   * parseMethod.
   */
  private val METHODS = Set(DEFAULT_METHOD, HttpMethods.POST, HttpMethods.PUT)

  private val DSL_KEY_URL = "url"
  private val DSL_KEY_METHOD = "method"
  private val DSL_KEY_HEADERS = "headers"
  private val DSL_KEY_BODY = "body"
}
