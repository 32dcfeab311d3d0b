package com.daldatix.commands.dsl.parsing.datatree.types.json

import com.daldatix.commands.dsl.parsing.datatree.DataTreeWalkOperatorDslCompiler
import com.daldatix.commands.parsing.datatree.types.json.operators.JsonWalkOperator
import net.jcazevedo.moultingyaml.YamlValue

import scala.util.Try

/**
  * A Json walk operator compiler. All Json walk operators should have a compiler that implements this trait.
  */
trait JsonWalkOperatorDslCompiler extends DataTreeWalkOperatorDslCompiler[Any]{
  /**
    * @param yaml a YAML representation of the operator. This is usually a simple string that represents the argument of the operator.
    * @param vars variables to be used when compiling the dsl
    * @return a walk operator for Json purposes based on the given YAML
    */
  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[JsonWalkOperator]
}
