package com.daldatix.apidata.json

import spray.json._

/**
 * Required-field lookups for hand-written JSON readers.
 */
trait JsObjectFieldValidation {
  /**
   * The value of a required field; throws FieldMissingException when it is absent or null.
   */
  protected def requiredField(obj: JsObject, name: String): JsValue =
    obj.fields.get(name).filter(_ != JsNull).getOrElse(throw new FieldMissingException(name))

  protected def requiredFieldAs[A: JsonReader](obj: JsObject, name: String): A =
    requiredField(obj, name).convertTo[A]
}
