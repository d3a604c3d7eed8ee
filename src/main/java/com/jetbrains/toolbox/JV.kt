package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.f4
import com.a.a.c.j.fR
import com.a.a.c.j.fU
import java.time.Instant

/** The JSON value of a plain [value]: text, a boolean, or an instant in the form [createObject] writes it. */
fun JV(value: Any): fN = when (value) {
    is Boolean -> fU.c(value)
    is Instant -> f4.f(formatInstant(value))
    else -> f4.f(value.toString())
}

/** Puts [value] under [key]. */
fun fR.add(key: String, value: fN) {
    a(key, value)
}
