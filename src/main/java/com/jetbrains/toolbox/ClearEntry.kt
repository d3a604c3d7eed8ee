package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Empties a stored settings entry, so that the installation goes back to its defaults.
 */
internal object ClearEntry : (ObjectNode) -> Unit {
    override fun invoke(p1: ObjectNode) {
        p1.removeAll()
    }
}
