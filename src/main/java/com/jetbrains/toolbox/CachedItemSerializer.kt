package com.jetbrains.toolbox

import b.b.Gb
import b.b.Ge
import b.b.Gf
import b.b.Gk
import b.b.Go
import b.b.Gq
import b.b.YN
import b.b.b.H9
import b.b.b.HA
import b.b.b.HV
import b.b.b.Hz

object CachedItemSerializer : Hz<InstanceInfo> {

    private val names: Array<String> = Array(9) { "" }.also {
        val next = unpack(it, 0, "", 5, 61)
        unpack(it, next, "", 11, 70)
    }

    override val descriptor: Gq = HV(names[8], this, 3).apply {
        a(names[1], false)
        a(names[7], false)
        a(names[5], false)
    }

    override fun a(): Gq = descriptor

    override fun a(gf: Gf, old: InstanceInfo): InstanceInfo =
        HA.a(this, gf, old)

    override fun a(gf: Gf): InstanceInfo {
        var seen = 0
        var first: String? = null
        var second: String? = null
        var third: String? = null
        val input: Gb = gf.a(descriptor)
        run l@{
            if (input.c()) {
                first = input.i(descriptor, 0)
                second = input.i(descriptor, 1)
                third = input.i(descriptor, 2)
                seen = Int.MAX_VALUE
                return@l
            }
            loop@ while (true) {
                val index = input.b(descriptor)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        first = input.i(descriptor, 0)
                        seen = seen or 1
                        continue@loop
                    }
                    1, 2 -> {}
                    else -> throw YN(index)
                }
                if (index != 2) {
                    second = input.i(descriptor, 1)
                    seen = seen or 2
                    continue@loop
                }
                third = input.i(descriptor, 2)
                seen = seen or 4
            }
        }
        input.a(descriptor)
        return InstanceInfo(seen, first, second, third, null)
    }

    override fun a(gk: Gk, value: InstanceInfo) {
        val output: Ge = gk.a(descriptor)
        InstanceInfo.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun b(): Array<Go<*>> {
        return arrayOf(H9.b, H9.b, H9.b)
    }

    // Decrypts the length-prefixed segments of an encrypted string pool into target
    private fun unpack(target: Array<String>, start: Int, packed: String, firstLength: Int, key: Int): Int {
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
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x7d).toChar()
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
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
