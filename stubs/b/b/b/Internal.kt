// Stand-ins for the obfuscated kotlinx.serialization.internal names in `b.b.b`: H9 = the String serializer,
// HA = GeneratedSerializer's default `patch`, HV = PluginGeneratedSerialDescriptor (internal in the library, so a
// class descriptor of its own), Hz = GeneratedSerializer (implemented by the project under obfuscated member names).
// kotlinx-serialization-core does the work.
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class, SealedSerializationApi::class)

package b.b.b

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

/** `PluginGeneratedSerialDescriptor`: a class descriptor whose elements are added by `a(name, isOptional)`. */
class HV(
    override val serialName: String,
    private val generatedSerializer: Hz<*>?,
    override val elementsCount: Int,
) : SerialDescriptor {
    private val names = ArrayList<String>(elementsCount)
    private val optional = ArrayList<Boolean>(elementsCount)
    private val children by lazy { generatedSerializer?.childSerializers() ?: emptyArray() }

    override val kind: SerialKind get() = StructureKind.CLASS

    fun a(name: String, isOptional: Boolean) {
        names += name
        optional += isOptional
    }

    override fun getElementName(index: Int): String = names[index]

    override fun getElementIndex(name: String): Int = names.indexOf(name).takeIf { it >= 0 } ?: CompositeDecoder.UNKNOWN_NAME

    override fun getElementDescriptor(index: Int): SerialDescriptor = children[index].descriptor

    override fun getElementAnnotations(index: Int): List<Annotation> = emptyList()

    override fun isElementOptional(index: Int): Boolean = optional[index]
}

/** `StringSerializer`. */
object H9 {
    val b: KSerializer<String> = String.serializer()
}

/**
 * The default `patch(decoder, old)`. The library dropped `patch`; as its `Decoder.decodeSerializableValue` does with
 * a previous value, this decodes the value anew.
 */
object HA {
    fun <T> a(serializer: DeserializationStrategy<T>, decoder: Decoder, old: T): T = serializer.deserialize(decoder)
}

/** A `GeneratedSerializer` whose members are written as `a()` descriptor, `a(decoder)`, `a(encoder, value)`, `b()`. */
interface Hz<T> : GeneratedSerializer<T> {
    fun a(): SerialDescriptor

    fun a(decoder: Decoder): T

    fun a(encoder: Encoder, value: T)

    fun b(): Array<KSerializer<*>>

    fun a(decoder: Decoder, old: T): T

    override val descriptor: SerialDescriptor get() = a()

    override fun deserialize(decoder: Decoder): T = a(decoder)

    override fun serialize(encoder: Encoder, value: T) = a(encoder, value)

    override fun childSerializers(): Array<KSerializer<*>> = b()
}
