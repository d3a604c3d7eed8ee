package com.jetbrains.toolbox

/**
 * A [PropertyValidator] check: the property is less than the given one, compared as numbers, versions or text
 * ([PropertyValidator.compare]).
 */
class PathCheck(private val validator: PropertyValidator) : (Any, Any) -> Boolean {
    override fun invoke(value: Any, expected: Any): Boolean = PropertyValidator.compare(validator, value, expected) < 0
}
