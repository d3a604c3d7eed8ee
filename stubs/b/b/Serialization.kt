// Stand-ins for the obfuscated kotlinx.serialization core names in `b.b` (kotlinx.serialization): GU = @Serializable,
// Gb/Ge = CompositeDecoder/CompositeEncoder, Gf/Gk = Decoder/Encoder, Go = KSerializer, Gq = SerialDescriptor,
// YN = UnknownFieldException (internal in the library, so a SerializationException of its own with the library's
// message). kotlinx-serialization-core does the work; the obfuscated instance members are in
// com/jetbrains/toolbox/SerializationMembers.kt.
package b.b

import kotlinx.serialization.SerializationException

typealias GU = kotlinx.serialization.Serializable

typealias Gb = kotlinx.serialization.encoding.CompositeDecoder

typealias Ge = kotlinx.serialization.encoding.CompositeEncoder

typealias Gf = kotlinx.serialization.encoding.Decoder

typealias Gk = kotlinx.serialization.encoding.Encoder

typealias Go<T> = kotlinx.serialization.KSerializer<T>

typealias Gq = kotlinx.serialization.descriptors.SerialDescriptor

/** `UnknownFieldException(index)`. */
class YN(index: Int) : SerializationException("An unknown field for index $index")
