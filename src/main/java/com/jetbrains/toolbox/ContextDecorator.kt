package com.jetbrains.toolbox

import com.a.a.c.j.fR

/** Gives the fields that the model's JSON of a tool adds for its selected installation. */
fun interface ContextDecorator {
    fun decorate(context: Context): fR
}
