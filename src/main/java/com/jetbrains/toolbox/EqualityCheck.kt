package com.jetbrains.toolbox

/**
 * A [PropertyValidator] check: the property has the expected value.
 */
object EqualityCheck : (Any, Any) -> Boolean {
    override fun invoke(value: Any, expected: Any): Boolean = value.toString() == expected.toString()
}
