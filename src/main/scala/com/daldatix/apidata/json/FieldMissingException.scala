package com.daldatix.apidata.json

import spray.json.DeserializationException

/**
 * Thrown by JSON readers when a required field is absent, so a request handler can answer it apart
 * from other malformed content.
 */
class FieldMissingException(val fieldName: String)
  extends DeserializationException(s"Object is missing required member '$fieldName'", null, List(fieldName))
