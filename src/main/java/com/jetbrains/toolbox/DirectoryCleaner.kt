package com.jetbrains.toolbox

import java.io.File

class DirectoryCleaner private constructor() {
    fun clean(request: CacheRequest) {
        val dir: File = File(request.path)
        if (!dir.exists()) {
            return
        }
        if (!dir.isDirectory) {
            return
        }

        val children: kotlin.Array<String>? = dir.list()
        if (kotlin.jvm.internal.Intrinsics.areEqual(children, null)) {
            return
        }
        if (children!!.isEmpty()) {
            return
        }

        DateFormats.deleteRecursively(dir)
    }
}
