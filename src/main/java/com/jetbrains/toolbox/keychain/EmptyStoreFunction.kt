package com.jetbrains.toolbox.keychain

import b.b.c.It
import java.util.function.Function

internal object EmptyStoreFunction : Function<String, It> {
    override fun apply(service: String): It {
        return It(emptyMap())
    }
}
