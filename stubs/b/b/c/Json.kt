// Stand-ins for the obfuscated kotlinx.serialization.json names in `b.b.c`: Ik = the Json constructor,
// Ip = JsonConfiguration, It = JsonObject, IA = the JsonElement helpers, IJ = the JsonObject serializer.
// kotlinx-serialization-json does the work. The calls are in the 0.20 form
// (`Json(JsonConfiguration.Stable.copy(...))`); Ip carries the one setting the code makes across onto the `Json { }`
// builder.
package b.b.c

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** `Json(configuration)`. */
fun Ik(configuration: Ip): Json = Json { ignoreUnknownKeys = configuration.ignoreUnknownKeys }

/** `JsonConfiguration`: `p.b()` is `Stable`, `a(...)` is `copy(...)`. */
class Ip(val ignoreUnknownKeys: Boolean) {
    fun a(ignoreUnknownKeys: Boolean) = Ip(ignoreUnknownKeys)

    companion object p {
        fun b() = Ip(ignoreUnknownKeys = false)
    }
}

typealias It = JsonObject

/** `JsonPrimitive(String)` and `JsonElement.content`. */
object IA {
    fun a(value: String): JsonPrimitive = JsonPrimitive(value)
    fun b(element: JsonElement): String = element.jsonPrimitive.content
}

/** `JsonObjectSerializer`. */
object IJ {
    val b: KSerializer<JsonObject> = JsonObject.serializer()
}
