package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/** Gives the fields that the model's JSON of a tool adds for its selected installation. */
fun interface ContextDecorator {
    fun decorate(context: Context): ObjectNode
}
