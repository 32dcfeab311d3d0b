/*
 * Looks up a key in a YAML mapping, giving None for a missing key or a non-mapping value.
 */
package com.daldatix.utils.common.yaml

import net.jcazevedo.moultingyaml.{YamlObject, YamlString, YamlValue}

object YamlHelper {
  def getYamlValue(yaml: YamlValue, key: String): Option[YamlValue] = {
    yaml match {
      case YamlObject(fields) => fields.get(YamlString(key))
      case _ => None
    }
  }
}
