package com.daldatix.apidata.device

/**
 * One per-device parameter value (an Int port, a joda Duration timeout ...).
 */
case class DeviceParameter[T](value: T)

object DeviceParameter {
  implicit class DeviceParametersHelper(val parameters: Map[String, DeviceParameter[_]]) extends AnyVal {
    /**
     * The value of the parameter named key, or defaultValue when the device has no such parameter.
     */
    def getParameter[T](key: String, defaultValue: T): T =
      parameters.get(key).map(_.value.asInstanceOf[T]).getOrElse(defaultValue)
  }
}
