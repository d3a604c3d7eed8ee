package com.jetbrains.toolbox

import b.b.c.Ik
import b.b.c.Ip
import com.a.a.b.S
import com.a.a.c.dv
import com.a.a.c.fN
import com.a.a.c.j.f4
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import com.a.a.c.j.fV
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Helpers for building and reading JSON trees: node builders, accessors with defaults
 * and instant formatting.
 */

private val strings: Array<String> = decodeStrings()

val factory = dv()

val config = Ik(Ip.p.b().a(ignoreUnknownKeys = true))

// ===== String table =====

// Splits the encoded sources into length-prefixed chunks and decodes each one.
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(27)
    var index = 0
    var source = ""
    var length = source.length
    var chunkLength = 31
    var offset = -1
    var key = 20
    var secondSource = false
    while (true) {
        offset++
        val chunk = source.substring(offset, offset + chunkLength)
        result[index++] = decode(key, unmask(chunk))
        offset += chunkLength
        if (offset < length) {
            chunkLength = source[offset].code
            continue
        }
        if (secondSource) {
            break
        }
        source = ""
        length = source.length
        chunkLength = 5
        offset = -1
        key = 14
        secondSource = true
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun unmask(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4b).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 22
            1 -> 73
            2 -> 33
            3 -> 39
            4 -> 109
            5 -> 97
            else -> 75
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

// ===== JSON Node Builders =====

fun buildObject(block: fR.() -> Unit = {}): fR {
    return factory.d().apply(block)
}

/**
 * Builds a JSON object from key/value pairs
 */
fun createObject(vararg pairs: Pair<String, Any>): fR {
    return factory.d().apply {
        for ((key, value) in pairs) {
            when (value) {
                is String -> this.a(key, value)
                is Int -> this.a(key, value.toInt())
                is Long -> this.a(key, value.toLong())
                is Boolean -> this.a(key, value)
                is Instant -> this.a(key, formatInstant(value))
                is List<*> -> {
                    val items = value.map { toJsonElement(it) }
                    this.c(key, toJsonArray(items))
                }
                is fN -> this.a(key, value)
                else -> error(strings[20] + value::class.simpleName)
            }
        }
    }
}

fun newObject(): fR = factory.d()

// ===== Instant Formatting =====

fun formatInstant(instant: Instant): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atZone(ZoneId.systemDefault()))

fun parseInstant(value: String): Instant {
    val temporal = DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneId.systemDefault()).parse(value)
    return Instant.from(temporal)
}

// ===== JSON Array Builders =====

fun toJsonArray(items: Iterable<fN> = emptyList()): fQ {
    val array = factory.e()
    items.forEach(array::a)
    return array
}

fun arrayOf(vararg items: fN): fQ {
    return factory.e().apply {
        items.forEach(this::a)
    }
}

fun stringArray(vararg strings: String): fQ {
    return factory.e().apply {
        strings.map { toJsonElement(it) }.forEach(this::a)
    }
}

fun toJsonElement(value: Any?): fN {
    return when (value) {
        null -> fV.c
        is fR -> value
        is String -> f4.f(value)
        else -> throw S(strings[19] + value.javaClass + strings[9])
    }
}

// ===== Type-Safe Accessors (auto-unwrap) =====

fun fN?.asObject(): fR = this as? fR ?: factory.d()

fun fN?.asArray(): fQ = this as? fQ ?: factory.e()

fun fN?.toObject(): fR = this.asObject().B()

fun fN?.optObject(): fR = this.asObject()

fun fN?.optArray(): fQ = this.asArray()

fun fN?.requireObject(): fR = this as? fR ?: error("Expected a JSON object, got $this")

fun fN?.requireText(): String = this?.takeIf { it.l() }?.o() ?: error("Expected a JSON string, got $this")

// ===== Value accessors =====

fun fR.hasKey(key: String): Boolean = this.d(key)

fun fN?.optBoolean(defaultValue: Boolean = false): Boolean =
    this?.a(defaultValue) ?: defaultValue

fun fN?.optInt(defaultValue: Int = 0): Int =
    optIntValue(this, defaultValue)

fun fN?.optLong(defaultValue: Long = 0L): Long =
    this?.a(defaultValue) ?: defaultValue

fun fN?.optLongFromInt(defaultValue: Int): Long =
    optLong(defaultValue.toLong())

fun fN?.optString(defaultValue: String = ""): String =
    optStringValue(this, defaultValue)

fun optBooleanValue(node: fN?, defaultValue: Boolean = false): Boolean =
    node?.a(defaultValue) ?: defaultValue

fun optStringValue(node: fN?, defaultValue: String): String =
    node?.c(defaultValue) ?: defaultValue

fun optIntValue(node: fN?, defaultValue: Int = 0): Int =
    node?.b(defaultValue) ?: defaultValue

fun fN?.isEmpty(): Boolean =
    this == null || this.b() == 0

fun getByPath(root: fN?, vararg keys: String): fN? {
    var current: fN? = root
    for (key in keys) {
        current = (current as? fR)?.a(key)
    }
    return current
}
