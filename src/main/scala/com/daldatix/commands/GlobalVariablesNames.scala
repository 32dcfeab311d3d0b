/*
 * Names the credential variables: a common prefix and four tags, also gathered into one set.
 */
package com.daldatix.commands

object GlobalVariablesNames {

  val CREDENTIALS_PREFIX = "credentials"

  val API_KEY_TAG = "api-key"
  val IP_ADDR_TAG = "ip-address"
  val USERNAME_TAG = "username"
  val PASSWORD_TAG = "password"

  val AllTagsNames = Set(API_KEY_TAG, IP_ADDR_TAG, USERNAME_TAG, PASSWORD_TAG)
}
