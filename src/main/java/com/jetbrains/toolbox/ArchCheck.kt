package com.jetbrains.toolbox

/**
 * A [PropertyValidator] check: the property is the given one or less, compared as numbers, versions or text
 * ([PropertyValidator.compareValues]).
 */
class ArchCheck(private val validator: PropertyValidator) : (Any, Any) -> Boolean {
    override fun invoke(value: Any, expected: Any): Boolean = validator.compareValues(value, expected) <= 0
}
