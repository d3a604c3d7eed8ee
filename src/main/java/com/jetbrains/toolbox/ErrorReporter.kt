/*
 * Helpers that always end by throwing WrappedException. failWithCauses picks a path by the number
 * of causes: none gives a bare message, one is wrapped as the cause, and several have their
 * messages joined and are attached as suppressed exceptions. The message texts come from a table
 * decoded once when the file's class loads.
 */
package com.jetbrains.toolbox

/**
 * Functions that fail by throwing [WrappedException]
 */
@Deprecated("Please update the user code to avoid this function call", level = DeprecationLevel.WARNING)
fun failWithCauses(causes: List<Throwable>): Nothing {
    if (causes.isEmpty()) {
        // failWithSuppressed returns Nothing, so the checks below run only for a non-empty list.
        failWithSuppressed(messages[1])
    }

    if (causes.size == 1) {
        val cause = causes.first()
        // A cause without a message is described by a fixed prefix plus its class name.
        fail(message = cause.message ?: "${messages[0]}${cause.javaClass.name}", e = cause)
    }

    // Causes with a null message are left out of the joined text but are still all attached as
    // suppressed.
    failWithSuppressed(causes.mapNotNull(Throwable::message).joinToString(messages[6]), causes)
}

fun fail(message: String, e: Throwable): Nothing = throw WrappedException(message, e)

fun fail(message: String): Nothing = throw WrappedException(message)

fun failWithSuppressed(message: String, suppressed: List<Throwable> = emptyList()): Nothing {
    val exception = WrappedException(message)
    // Suppressed exceptions are added in list order.
    for (e in suppressed) {
        exception.addSuppressed(e)
    }
    throw exception
}

// Stored encoded, decoded when the file class is loaded
private val messages: Array<String> = run {
    val decoded = arrayOfNulls<String>(7)
    val next = decodeBlock(decoded, 0, "", 15, 105)
    // The second block starts at the index where the first one stopped; together they fill all
    // seven slots.
    decodeBlock(decoded, next, "", 7, 118)
    @Suppress("UNCHECKED_CAST")
    decoded as Array<String>
}

/** Decodes consecutive chunks of [blob], each followed by the length of the next one. */
private fun decodeBlock(target: Array<String?>, offset: Int, blob: String, firstLength: Int, key: Int): Int {
    var index = offset
    var length = firstLength
    var position = 0
    while (true) {
        target[index++] = decode(key, toChars(blob.substring(position, position + length)))
        position += length
        if (position >= blob.length) return index
        length = blob[position].toInt()
        position++
    }
}

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // A one-character chunk gets an extra xor with 0x34 first.
        chars[0] = (chars[0].toInt() xor 0x34).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 58
            1 -> 111
            2 -> 57
            3 -> 57
            4 -> 110
            5 -> 10
            else -> 52
        }
        // The effective mask is key xor the position mask; with key 105 at index 0 the mask 58
        // gives 83.
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
