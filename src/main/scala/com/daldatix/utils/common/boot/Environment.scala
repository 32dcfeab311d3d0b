package com.daldatix.utils.common.boot

import java.io.File

import com.daldatix.utils.common.boot.config.TypesafeConfiguration

/**
 * Represents the environment an application is running on.
 *
 * @param appId The globally unique ID of this application. This ID is guaranteed to be unique across application
 *              restarts and reboots
 * @param homeDirectory The home directory of this application
 * @param config The configuration applicable to this application. Note that the configuration is already scoped down to
 *               the application, which means that asking the configuration for 'foo', will look for 'foo' inside the
 *               application configuration
 */
case class Environment(
  appId: String,
  homeDirectory: File,
  config: TypesafeConfiguration)
