package com.daldatix.ssh.utils

/** A trait that represents the mode in which the prompt may be.
  */
sealed trait PromptMode
