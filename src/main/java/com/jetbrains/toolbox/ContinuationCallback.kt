package com.jetbrains.toolbox

import b.a.CE
import c.Jk
import c.Jm
import c.Kg
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ContinuationCallback internal constructor(internal val continuation: CE<Kg>) : Jm {
    override fun a(call: Jk, e: IOException) {
        if (continuation.g()) return
        continuation.resumeWithException(e)
    }

    override fun a(call: Jk, response: Kg) {
        continuation.resume(response)
    }
}
