package com.daldatix.utils.common.instrument

import akka.http.scaladsl.server.RequestContext

/**
  * Enables measurement on akka-http request.
  * Creates metrics with name prefix derived from the akka-http request
  */
trait AkkaHttpInstrumentation extends Instrumentation {
  def getMetricName(ctx: RequestContext): String = {
    val methodName = ctx.request.method.name
    // For "/api/devices/" with GET this yields "api.devices.GET", without the identifier prefix.
    val routeName = ctx.request.uri.path.toString().drop(1).replaceAll("/", ".").replaceAll("\\.$", "")

    s"$routeName.$methodName"
  }
}
