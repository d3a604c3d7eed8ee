package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

object ValueReader {
    fun readString(
        v: fR,
        k: String
    ): String? {
        val n: fN = v.a(k) ?: return null
        return if (n.n() || !n.l()) null else n.optString()
    }

    fun readBoolean(
        v: fR,
        k: String
    ): Boolean? {
        val n: fN = v.a(k) ?: return null
        return if (n.n() || !n.m()) null else n.optBoolean()
    }

    fun hasKey(v: fR, k: String): Boolean =
        v.e(k)
}
