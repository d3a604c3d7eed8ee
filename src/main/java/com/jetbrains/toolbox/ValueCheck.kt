package com.jetbrains.toolbox

/**
 * A [PropertyValidator] check: the property has any value but the given one (not [EqualityCheck]).
 */
object ValueCheck : (Any, Any) -> Boolean {
    override fun invoke(value: Any, expected: Any): Boolean = !EqualityCheck(value, expected)
}
