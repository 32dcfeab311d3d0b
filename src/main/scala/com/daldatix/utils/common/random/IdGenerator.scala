/*
 * Declares an asynchronous source of string identifiers.
 */
package com.daldatix.utils.common.random

import scala.concurrent.Future

trait IdGenerator {

  /**
   * Each call returns a Future holding one identifier.
   */
  def generate: Future[String]
}
