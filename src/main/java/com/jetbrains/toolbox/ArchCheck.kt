package com.jetbrains.toolbox

/**
 * A [PropertyValidator] check: the property is the given one or less, compared as numbers, versions or text
 * ([PropertyValidator.compare]).
 */
class ArchCheck(private val validator: PropertyValidator) : (Any, Any) -> Boolean {
    override fun invoke(value: Any, expected: Any): Boolean = PropertyValidator.compare(validator, value, expected) <= 0
}
