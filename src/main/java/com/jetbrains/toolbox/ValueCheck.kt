package com.jetbrains.toolbox

/**
 * A [PropertyValidator] check: the property has any value but the given one.
 */
object ValueCheck : (Any, Any) -> Boolean {
    override fun invoke(value: Any, expected: Any): Boolean = value.toString() != expected.toString()
}
