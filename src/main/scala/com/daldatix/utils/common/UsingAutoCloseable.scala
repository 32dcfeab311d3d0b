/*
 * Passes a resource to a function and closes it afterwards, whether the function returns or
 * throws.
 */
package com.daldatix.utils.common

object UsingAutoCloseable {
  def using[A <: AutoCloseable, B](closeable: A)(code: A => B): B = try { code(closeable) } finally { closeable.close() }
}
