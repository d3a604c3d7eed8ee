package com.jetbrains.toolbox

import b.a.C8
import b.a.Cv
import b.a.Dg
import kotlin.jvm.a.vp
import kotlin.si

object TaskRunner {
    fun launch(block: vp<si>) {
        Cv.a(
            Dg.a,
            C8.a(),
            null,
            WorkerTaskCoroutine(block, null),
            2,
            null
        )
    }
}
