package com.daldatix.apidata.metrics

/**
 * The tags of a metric: a plain map of tag name to value that also exposes the wrapped map as tags.
 */
class TagsMap(val tags: Map[String, String]) extends Map[String, String] {
  override def get(key: String): Option[String] = tags.get(key)

  override def iterator: Iterator[(String, String)] = tags.iterator

  override def size: Int = tags.size

  override def +[V1 >: String](kv: (String, V1)): Map[String, V1] = tags + kv

  override def -(key: String): Map[String, String] = tags - key
}
