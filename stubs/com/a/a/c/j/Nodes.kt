// Stand-ins for the obfuscated jackson-databind tree node names in `com.a.a.c.j` (databind.node):
// fR = ObjectNode, fQ = ArrayNode, f4 = TextNode, fU = BooleanNode, fV = NullNode, kP = JsonNodeFactory.
// jackson-databind does the work; the obfuscated instance members are in com/jetbrains/toolbox/JacksonMembers.kt.
package com.a.a.c.j

import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.TextNode

typealias fR = com.fasterxml.jackson.databind.node.ObjectNode

typealias fQ = com.fasterxml.jackson.databind.node.ArrayNode

/** `TextNode.valueOf`. */
object f4 {
    fun f(value: String?) = TextNode.valueOf(value)
}

/** `BooleanNode.valueOf`. */
object fU {
    fun c(value: Boolean): BooleanNode = BooleanNode.valueOf(value)
}

/** `NullNode.instance`. */
object fV {
    val c: NullNode = NullNode.instance
}

/** `JsonNodeFactory.instance`. */
object kP {
    val d: JsonNodeFactory = JsonNodeFactory.instance
}
