/*
 * Builds a CollectorAwkCompiler from an awk header read off the classpath and a Jawk compiler that
 * registers four extensions. Each call to create rereads the header and builds a new Jawk
 * compiler. The extension instances are shared by every compiler it creates.
 */
package com.daldatix.commands.dsl.parsing.awk

import com.daldatix.commands.parsing.awk.CollectorAwkCompiler
import com.daldatix.commands.parsing.awk.extension.{ComplexMetricJawkExtension, DateTimeJawkExtension, DoubleMetricJawkExtension, TagJawkExtension}
import com.daldatix.utils.common.UsingAutoCloseable.using
import org.jawk.backend.AwkCompilerFactory
import org.jawk.ext.JawkExtension

import scala.io.Source

/**
 * Factory class which is able to instantiate new AwkCompiler instances with daldatix specific extensions.
 */
object DaldatixAwkCompilerFactory {

  /**
   * Created once, when the object is first initialised, and then reused by every compiler that
   * create builds.
   */
  private val DALDATIX_AWK_EXTENSIONS: Seq[JawkExtension] = Seq[JawkExtension](new TagJawkExtension(), new DoubleMetricJawkExtension(), new ComplexMetricJawkExtension(), new DateTimeJawkExtension())
  private val AWK_HEADER_PATH = "/commands/awk/daldatix.hawk"

  /**
   * Creates a new AwkCompiler instance with daldatix specific extensions.
   */
  def create(): CollectorAwkCompiler = {
    val awkHeader = {
      val stream = getClass.getResourceAsStream(AWK_HEADER_PATH)

      // getResourceAsStream returns null rather than throwing when the resource is absent, so this
      // gives a clear error instead of a later failure.
      if (stream == null) {
        throw new IllegalArgumentException(s"Header file not found: $AWK_HEADER_PATH")
      }

      // using closes the stream once the whole header has been read into one string.
      using(stream)(Source.fromInputStream(_).mkString)
    }

    import scala.collection.JavaConverters._
    // asJava turns the Scala Seq into the Java list that the Jawk factory expects.
    new CollectorAwkCompiler(awkHeader, new AwkCompilerFactory().create(DALDATIX_AWK_EXTENSIONS.asJava))
  }
}
