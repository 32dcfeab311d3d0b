package com.daldatix.ssh.utils

/**
  * A trait that represents the type of the prompt.
  */
sealed trait PromptType
