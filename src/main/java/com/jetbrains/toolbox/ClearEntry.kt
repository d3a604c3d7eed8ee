package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Empties a stored settings entry, so that the installation goes back to its defaults.
 */
internal object ClearEntry : (fR) -> Unit {
    override fun invoke(p1: fR) {
        p1.removeAll()
    }
}
