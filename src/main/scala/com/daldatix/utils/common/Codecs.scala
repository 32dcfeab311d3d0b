package com.daldatix.utils.common

import com.google.common.io.BaseEncoding

object Codecs {

  /**
   * Two lower-case hex characters per byte.
   */
  def toHexString(bytes: Array[Byte]): String = BaseEncoding.base16().lowerCase().encode(bytes)
}
