package com.daldatix.apidata.json

/**
 * Thrown by JSON readers when a required field is absent, so a request handler can answer it apart
 * from other malformed content.
 */
class FieldMissingException(val fieldName: String)
  extends Exception(s"Object is missing required member '$fieldName'")
