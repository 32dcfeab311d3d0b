package com.daldatix.commands.knowledge

import com.daldatix.commands.knowledge.shell.DeviceShellConfiguration

class ShellConfigurations(configurations: Set[DeviceShellConfiguration]) {
  // Configurations with more required tags are tried first, so the most specific match wins
  def find(tags: Map[String, String]): Option[DeviceShellConfiguration] = {
    configurations.toSeq.sortBy(_.requiredTags.size)(Ordering[Int].reverse).find { shellConfig =>
      // Empty required tags match any tags, so such a configuration is tried last. Equal tag
      // counts keep the set's unspecified order.
      shellConfig.requiredTags.forall { case (key, value) =>
        tags.contains(key) && tags(key) == value
      }
    }
  }
}
