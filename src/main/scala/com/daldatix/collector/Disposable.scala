/*
 * A Closeable singleton whose close does nothing, usable where a Closeable is required.
 */
package com.daldatix.collector

import java.io.Closeable

object Disposable extends Closeable {
	override def close(): Unit = {

	}
}
