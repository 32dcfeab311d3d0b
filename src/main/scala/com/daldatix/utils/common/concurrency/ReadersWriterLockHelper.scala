package com.daldatix.utils.common.concurrency

import java.util.concurrent.locks.{ReentrantReadWriteLock}

trait ReadersWriterLockHelper {

	/**
	 * One lock per instance of the mixing class; a write block may call read, but taking write
	 * while holding only read blocks forever.
	 */
	private val lock = new ReentrantReadWriteLock()

	/**
	  * Use to wrap 'reading' code from a data structure that we require
	  * multiple readers of that data structure but no readers when
	  * there is a writer
	  *
	  * Will use ReentrantReadWriteLock.readLock() - allowing multiple
	  * readers at any one given time
	  *
	  * @param f Thread safe code to read some data structure
	  * @tparam A Returning type of read
	  * @return Value from read
	  */
	protected def read[A](f: => A): A = {
		try {
			lock.readLock().lock()
			f
		} finally {
			lock.readLock().unlock()
		}
	}

	/**
	  * Use to wrap 'writing' code to a data structure that cannot
	  * be done while reading and (obviously) while writing
	  *
	  * @param f Thread safe code to write to some data structure
	  * @tparam A Returning type of write method (Unit most of the time)
	  * @return Value (Unit most of the time)
	  */
	protected def write[A](f: => A): A = {
		try {
			lock.writeLock().lock()
			f
		} finally {
			lock.writeLock().unlock()
		}
	}

}
