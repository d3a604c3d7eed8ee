/*
 * Reads and writes InstanceInfo as a kotlinx.serialization class with three String elements, at
 * element indices 0, 1 and 2. The serial name and the element names are read from `names`, which
 * is filled when the object is first used. `names` must be declared before `descriptor`, because
 * `descriptor` reads it during initialization. Decoding records which elements arrived in a bit
 * mask and passes that mask to the InstanceInfo constructor. Encoding opens the structure, lets
 * InstanceInfo.writeSelf write the elements, then closes the structure.
 */
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

object CachedItemSerializer : GeneratedSerializer<InstanceInfo> {

    /**
     * The first unpack call fills slots from 0 and returns the next free slot, and the second call
     * continues from there. The descriptor below uses slots 8, 1, 7 and 5.
     */
    private val names: Array<String> = Array(9) { "" }.also {
        val next = unpack(it, 0, "", 5, 61)
        unpack(it, next, "", 11, 70)
    }

    /**
     * The order of the elements here fixes indices 0, 1 and 2, which deserialize and
     * childSerializers depend on.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(names[8]) {
        element<String>(names[1])
        element<String>(names[7])
        element<String>(names[5])
    }

    override fun deserialize(decoder: Decoder): InstanceInfo {
        var seen = 0
        var first: String? = null
        var second: String? = null
        var third: String? = null
        val input: CompositeDecoder = decoder.beginStructure(descriptor)
        run l@{
            // In sequential mode the format supplies every element in order, so all three are read
            // directly. Int.MAX_VALUE sets every bit of the mask.
            if (input.decodeSequentially()) {
                first = input.decodeStringElement(descriptor, 0)
                second = input.decodeStringElement(descriptor, 1)
                third = input.decodeStringElement(descriptor, 2)
                seen = Int.MAX_VALUE
                return@l
            }
            // Otherwise elements can arrive in any order until decodeElementIndex returns -1. Any
            // index outside -1 to 2 throws.
            loop@ while (true) {
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        first = input.decodeStringElement(descriptor, 0)
                        // Each element sets its own bit: 1 for element 0, 2 for element 1 and 4
                        // for element 2. For example, input holding only elements 0 and 2 ends
                        // with seen = 5.
                        seen = seen or 1
                        continue@loop
                    }
                    // Indices 1 and 2 fall through. Index 1 passes the check below and reads
                    // `second`, and index 2 skips it and reads `third`.
                    1, 2 -> {}
                    else -> throw SerializationException("An unknown field for index $index")
                }
                if (index != 2) {
                    second = input.decodeStringElement(descriptor, 1)
                    seen = seen or 2
                    continue@loop
                }
                third = input.decodeStringElement(descriptor, 2)
                seen = seen or 4
            }
        }
        // endStructure is called only after the loop sees -1 or after sequential reading, so the
        // decoder has consumed the whole structure.
        input.endStructure(descriptor)
        return InstanceInfo(seen, first, second, third, null)
    }

    override fun serialize(encoder: Encoder, value: InstanceInfo) {
        val output: CompositeEncoder = encoder.beginStructure(descriptor)
        InstanceInfo.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    /**
     * There is one String serializer per descriptor element, in the same order.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(String.serializer(), String.serializer(), String.serializer())
    }

    // Decrypts the length-prefixed segments of an encrypted string pool into target
    private fun unpack(target: Array<String>, start: Int, packed: String, firstLength: Int, key: Int): Int {
        // `count` is the next slot to fill in target, and it is returned so that a later call can
        // continue from it. Each pass skips one length character, takes `length` characters, then
        // reads the next length from the character that follows. For example, with firstLength 3
        // and an 8-character input whose fourth character has code 4, the segments are characters
        // 0 to 2 and 4 to 7, and the loop stops at index 8.
        var count = start
        var length = firstLength
        var index = -1
        while (true) {
            index++
            target[count++] = decode(key, prepare(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) return count
            length = packed[index].code
        }
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        // Only a one-character segment gets this extra XOR with a fixed constant before decode.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x7d).toChar()
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles through seven values by position. Position 9 gives 9 % 7 = 2, so
            // mask 105 is used, and that character is XORed with key xor 105.
            val mask = when (i % 7) {
                0 -> 17
                1 -> 118
                2 -> 105
                3 -> 117
                4 -> 31
                5 -> 83
                else -> 125
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
