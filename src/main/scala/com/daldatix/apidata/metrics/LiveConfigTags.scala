package com.daldatix.apidata.metrics

/**
 * Tags that mark a metric for live configuration display.
 */
object LiveConfigTags {
  val LIVE_CONFIG_TAG = "im.live-config"
  val LIVE_CONFIG_ENABLED_VALUE = "true"
  val DISPLAY_NAME_TAG = "im.display-name"
  val DISPLAY_TYPE_TAG = "im.display-type"
  val IDENTITY_TAGS_TAG = "im.identity-tags"
}
