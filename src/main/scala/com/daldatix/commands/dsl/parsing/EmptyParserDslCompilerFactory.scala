package com.daldatix.commands.dsl.parsing

import scala.collection.mutable
import scala.reflect.runtime.universe._

/**
 * A factory for [[EmptyParserDslCompiler]] instances
 */
object EmptyParserDslCompilerFactory {

	// keep all instances on a registry
	// this will avoid creating multiple instances of the same class
	private val parsers = mutable.Map[TypeTag[_], EmptyParserDslCompiler[_]]()

	/**
	 * Returns an [[EmptyParserDslCompiler]] instance for the requested output type
	 */
	def instanceOf[A](implicit tt: TypeTag[A]): EmptyParserDslCompiler[A] =
		// The cast holds because each compiler is stored under its own type's tag; createInstance
		// runs only when that tag has no entry.
		parsers.getOrElseUpdate(tt, createInstance(tt)).asInstanceOf[EmptyParserDslCompiler[A]]

	private def createInstance[A](implicit tt: TypeTag[A]) = new EmptyParserDslCompiler[A]()
}
