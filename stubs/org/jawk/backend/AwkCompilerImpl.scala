// STAND-IN for the customised Jawk API the project calls (org.jawk.backend.AwkCompilerImpl): compiles AWK code with
// the served org.metricshub:jawk and hands back a script class; the keyword extensions of org.jawk.ext run through a
// bridge extension of that engine.
package org.jawk.backend

import java.lang.reflect.{Field, Method}
import java.util.Collections

import org.jawk.ext.JawkExtension
import org.jawk.jrt.{AssocArray, JRT, VariableManager}
import org.jawk.util.AwkSettings
import org.metricshub.jawk.{Awk, ExitException}
import org.metricshub.jawk.backend.AVM
import org.metricshub.jawk.ext.{AbstractExtension, ExtensionFunction}
import org.metricshub.jawk.ext.annotations.JawkAssocArray
import org.metricshub.jawk.intermediate.{AwkTuples, UninitializedObject}
import org.metricshub.jawk.jrt.{AssocArray => EngineAssocArray}
import org.metricshub.jawk.util.{AwkSettings => EngineSettings}

import scala.annotation.varargs
import scala.collection.JavaConverters._

/**
 * Compiles AWK scripts that may call the keywords of `extensions`.
 */
class AwkCompilerImpl(extensions: java.util.List[JawkExtension]) {

  /**
   * Compiles `code` into a new script class. `additionalExtensions` (by keyword) come beside the compiler's own and win
   * on a shared keyword. Syntax errors, wrong arities and rejections by `validateArguments` are thrown.
   */
  def compile(className: String, code: String,
              additionalExtensions: java.util.Map[String, JawkExtension]): Class[_ <: IAwkScript] = {
    val byKeyword = extensions.asScala.flatMap(e => e.extensionKeywords().map(_ -> e)).toMap ++
      additionalExtensions.asScala
    val slots = KeywordBridge.slots(byKeyword)
    val functions = KeywordBridge.functions(slots)
    val awk = new Awk(Collections.singletonList(new KeywordBridge(functions, null)))
    val tuples = awk.compile(code)
    CallSites.validate(awk.getLastAst, byKeyword)
    new ScriptLoader(className, new Program(tuples, functions, slots, byKeyword)).scriptClass
  }

  /** Nothing is held between compiles. */
  def clearResources(): Unit = ()
}

object AwkCompilerImpl {
  /** Joins the subscripts of `a[i, j]` into one key. */
  final val SUBSEP = "\u001c"
}

/**
 * A compiled script: its tuples run on a new engine per run, with new extension instances.
 */
class Program(tuples: AwkTuples, functions: java.util.Map[String, ExtensionFunction], slots: Map[Int, String],
              byKeyword: Map[String, JawkExtension]) {

  def run(settings: AwkSettings): Unit = {
    val instances: Map[Class[_], JawkExtension] = byKeyword.values.map(_.getClass: Class[_]).toSet
      .map((c: Class[_]) => c -> c.getConstructor().newInstance().asInstanceOf[JawkExtension]).toMap
    instances.values.foreach(_.init(new VariableManager {}, new JRT, settings))
    val bridge = new KeywordBridge(functions, (slot, args) => {
      val keyword = slots(slot)
      instances(byKeyword(keyword).getClass).invoke(keyword, args.map {
        case array: EngineAssocArray => new AssocArray(array)
        case _: UninitializedObject => ""
        case value => value
      }.toArray)
    })
    val engineSettings = new EngineSettings()
    engineSettings.setInput(settings.getInput)
    engineSettings.setOutputStream(settings.getOutputDestination)
    val avm = new AVM(engineSettings, Collections.singletonMap(classOf[KeywordBridge].getName, bridge), functions)
    try avm.interpret(tuples)
    catch {
      case e: ExitException if e.getCode == 0 =>
      case e: ExitException =>
        Option(settings.getLogger).foreach(_.debug(s"AWK script exited with code ${e.getCode}"))
        throw e
    } finally {
      avm.waitForIO()
      engineSettings.getOutputStream.flush()
    }
  }
}

/**
 * The engine extension that stands for all keywords: each keyword is bound to a slot method of the shape of its array
 * parameters (`a` none, `b` position 1, `c` positions 1 and 2), numbered by slot.
 */
class KeywordBridge(functions: java.util.Map[String, ExtensionFunction], call: (Int, Seq[AnyRef]) => AnyRef)
  extends AbstractExtension {

  override def getExtensionName: String = "org.jawk keywords"

  override def getExtensionFunctions: java.util.Map[String, ExtensionFunction] = functions

  @varargs def a0(a: AnyRef*): AnyRef = call(0, a)
  @varargs def a1(a: AnyRef*): AnyRef = call(1, a)
  @varargs def a2(a: AnyRef*): AnyRef = call(2, a)
  @varargs def a3(a: AnyRef*): AnyRef = call(3, a)
  @varargs def a4(a: AnyRef*): AnyRef = call(4, a)
  @varargs def a5(a: AnyRef*): AnyRef = call(5, a)
  @varargs def a6(a: AnyRef*): AnyRef = call(6, a)
  @varargs def a7(a: AnyRef*): AnyRef = call(7, a)
  @varargs def a8(a: AnyRef*): AnyRef = call(8, a)
  @varargs def a9(a: AnyRef*): AnyRef = call(9, a)
  @varargs def a10(a: AnyRef*): AnyRef = call(10, a)
  @varargs def a11(a: AnyRef*): AnyRef = call(11, a)
  @varargs def b12(a0: AnyRef, @JawkAssocArray a1: EngineAssocArray, a: AnyRef*): AnyRef = call(12, a0 +: a1 +: a)
  @varargs def b13(a0: AnyRef, @JawkAssocArray a1: EngineAssocArray, a: AnyRef*): AnyRef = call(13, a0 +: a1 +: a)
  @varargs def b14(a0: AnyRef, @JawkAssocArray a1: EngineAssocArray, a: AnyRef*): AnyRef = call(14, a0 +: a1 +: a)
  @varargs def b15(a0: AnyRef, @JawkAssocArray a1: EngineAssocArray, a: AnyRef*): AnyRef = call(15, a0 +: a1 +: a)
  @varargs def b16(a0: AnyRef, @JawkAssocArray a1: EngineAssocArray, a: AnyRef*): AnyRef = call(16, a0 +: a1 +: a)
  @varargs def b17(a0: AnyRef, @JawkAssocArray a1: EngineAssocArray, a: AnyRef*): AnyRef = call(17, a0 +: a1 +: a)
  @varargs def b18(a0: AnyRef, @JawkAssocArray a1: EngineAssocArray, a: AnyRef*): AnyRef = call(18, a0 +: a1 +: a)
  @varargs def b19(a0: AnyRef, @JawkAssocArray a1: EngineAssocArray, a: AnyRef*): AnyRef = call(19, a0 +: a1 +: a)
  @varargs def c20(a0: AnyRef, @JawkAssocArray a1: EngineAssocArray, @JawkAssocArray a2: EngineAssocArray,
                   a: AnyRef*): AnyRef = call(20, a0 +: a1 +: a2 +: a)
  @varargs def c21(a0: AnyRef, @JawkAssocArray a1: EngineAssocArray, @JawkAssocArray a2: EngineAssocArray,
                   a: AnyRef*): AnyRef = call(21, a0 +: a1 +: a2 +: a)
  @varargs def c22(a0: AnyRef, @JawkAssocArray a1: EngineAssocArray, @JawkAssocArray a2: EngineAssocArray,
                   a: AnyRef*): AnyRef = call(22, a0 +: a1 +: a2 +: a)
  @varargs def c23(a0: AnyRef, @JawkAssocArray a1: EngineAssocArray, @JawkAssocArray a2: EngineAssocArray,
                   a: AnyRef*): AnyRef = call(23, a0 +: a1 +: a2 +: a)
}

object KeywordBridge {
  /** The slot methods by shape letter, in slot order. */
  private val slotMethods: Map[Char, Seq[Method]] = classOf[KeywordBridge].getMethods.toSeq
    .filter(_.isVarArgs).sortBy(_.getName.tail.toInt).groupBy(_.getName.head)

  private val newFunction = {
    val constructor = classOf[ExtensionFunction].getDeclaredConstructor(classOf[String], classOf[Method])
    constructor.setAccessible(true)
    constructor
  }

  /** Binds each keyword to a free slot of the shape of its array parameters. */
  def slots(byKeyword: Map[String, JawkExtension]): Map[Int, String] = {
    val shapes = byKeyword.keys.toSeq.sorted.groupBy { keyword =>
      byKeyword(keyword).getAssocArrayParameterPositions(keyword, -1).toSeq match {
        case Seq() => 'a'
        case Seq(1) => 'b'
        case Seq(1, 2) => 'c'
        case other => throw new UnsupportedOperationException(s"$keyword: arrays at positions $other")
      }
    }
    shapes.flatMap { case (shape, keywords) =>
      val free = slotMethods(shape)
      if (keywords.size > free.size) throw new IllegalStateException(s"More than ${free.size} keywords of one shape")
      free.zip(keywords).map { case (method, keyword) => method.getName.tail.toInt -> keyword }
    }
  }

  /** The engine functions of the bound keywords. */
  def functions(slots: Map[Int, String]): java.util.Map[String, ExtensionFunction] = {
    val methods = slotMethods.values.flatten.map(m => m.getName.tail.toInt -> m).toMap
    slots.map { case (slot, keyword) => keyword -> newFunction.newInstance(keyword, methods(slot)) }.asJava
  }
}

/**
 * Finds the extension calls of a parsed script and hands each to `validateArguments`.
 */
private object CallSites {
  private def parserClass(name: String) = Class.forName(s"org.metricshub.jawk.frontend.AwkParser$$$name")

  private def field(c: Class[_], name: String): Field = {
    val f = c.getDeclaredField(name)
    f.setAccessible(true)
    f
  }

  private val children = Seq("ast1", "ast2", "ast3", "ast4").map(field(parserClass("AST"), _))
  private val extensionCall = parserClass("ExtensionAst")
  private val function = field(extensionCall, "function")
  private val literals: Map[Class[_], Field] =
    Seq("StringAst", "IntegerAst", "DoubleAst").map(n => parserClass(n) -> field(parserClass(n), "value")).toMap

  /** Stands for an argument that is no literal. */
  private class Expression(text: String) {
    override def toString: String = text
  }

  def validate(node: AnyRef, byKeyword: Map[String, JawkExtension]): Unit = if (node != null) {
    if (extensionCall.isInstance(node)) {
      val keyword = function.get(node).asInstanceOf[ExtensionFunction].getKeyword
      byKeyword(keyword).validateArguments(keyword, arguments(children.head.get(node)).toArray)
    }
    children.foreach(child => validate(child.get(node), byKeyword))
  }

  /** A parameter list holds an argument and the rest of the list. */
  private def arguments(list: AnyRef): List[AnyRef] =
    if (list == null) Nil
    else {
      val argument = children.head.get(list)
      literals.get(argument.getClass).map(_.get(argument)).getOrElse(new Expression(argument.toString)) ::
        arguments(children(1).get(list))
    }
}

/**
 * Defines a fresh copy of [[CompiledAwkScript]] that runs `program`: a distinct script class per compile.
 */
class ScriptLoader(name: String, val program: Program) extends ClassLoader(name, classOf[ScriptLoader].getClassLoader) {
  val scriptClass: Class[_ <: IAwkScript] =
    defineClass(classOf[CompiledAwkScript].getName, ScriptLoader.template, 0, ScriptLoader.template.length)
      .asSubclass(classOf[IAwkScript])
}

object ScriptLoader {
  private lazy val template: Array[Byte] = {
    val stream = classOf[CompiledAwkScript].getResourceAsStream("CompiledAwkScript.class")
    try stream.readAllBytes() finally stream.close()
  }
}

/** The template of compiled scripts: runs the program of the loader that defined its class. */
class CompiledAwkScript extends IAwkScript {
  override def ScriptMain(settings: AwkSettings): Unit =
    getClass.getClassLoader.asInstanceOf[ScriptLoader].program.run(settings)
}
