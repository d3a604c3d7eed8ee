/*
 * Maps any service name to a new empty JsonObject, used with computeIfAbsent so a service not yet
 * stored gets an empty credential object.
 */
package com.jetbrains.toolbox.keychain

import java.util.function.Function
import kotlinx.serialization.json.JsonObject

internal object EmptyStoreFunction : Function<String, JsonObject> {
    override fun apply(service: String): JsonObject {
        return JsonObject(emptyMap())
    }
}
