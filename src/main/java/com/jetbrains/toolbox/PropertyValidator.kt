/*
 * Checks a JSON object of expected property values against a fixed map of actual values and
 * returns messages for the failed checks. A plain field is compared by one named validator. A
 * nested object maps validator names to expected values, alongside a message template. The
 * comparing validators hold this PropertyValidator so that they can reach compareValues through
 * the companion's compare.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

class PropertyValidator(properties: Map<String, Any> = emptyMap()) {

    /**
     * Actual values, keyed by field name. With the default empty map, any field in the node stops
     * validation at once, while an empty node still gives an empty list.
     */
    private val properties: Map<String, Any> = properties
    private val validators: Map<String, (Any, Any) -> Boolean> =
        mapOf(
            strings[4] to EqualityCheck,
            strings[12] to ValueCheck,
            strings[10] to IntCheck(this),
            strings[9] to VersionCheck(this),
            strings[3] to PathCheck(this),
            strings[17] to ArchCheck(this)
        )

    fun validate(
        node: ObjectNode
    ): List<String> {
        val messages = mutableListOf<String>()
        val fields: Iterator<String> =
            node.fieldNames()
        while (fields.hasNext()) {
            val field: String = fields.next()
            // A field unknown to properties ends validation with a single message, and any
            // messages gathered so far are dropped.
            if (!properties.keys.contains(field)) {
                return listOf(strings[14])
            }
            val fieldNode: JsonNode =
                node.get(field)
            if (fieldNode.isObject) {
                // each entry of a nested object is checked by the validator named by its key
                val checks =
                    node.get(field).asObject()
                val checkNames: Iterator<String> = checks.fieldNames()
                while (checkNames.hasNext()) {
                    val propertyName = checkNames.next()
                    if (propertyName != strings[7]) {
                        if (!validators.containsKey(propertyName)) {
                            return listOf(strings[5])
                        }
                        val validator =
                            validators.getValue(propertyName)
                        val value =
                            properties.getValue(field)
                        // The check gets the actual value first and the expected text second. On
                        // failure, the entry under strings[16] is added with strings[11] replaced
                        // by the actual value's text, and the remaining checks still run.
                        if (!validator(
                                value,
                                checks.get(propertyName).optString()
                            )
                        ) {
                            messages.add(
                                checks.get(strings[16]).optString().replace(
                                    strings[11],
                                    value.toString()
                                )
                            )
                        }
                    }
                }
            } else {
                val expected =
                    node.get(field).optString()
                // Plain values all go through the validator named strings[8]; getValue throws
                // NoSuchElementException if that name is absent from validators.
                val validator =
                    validators.getValue(strings[8])
                var value = properties[field]
                if (value == null) {
                    value = ""
                }
                if (!validator(
                        value,
                        expected
                    )
                ) {
                    // Unlike a failed nested check, a failed plain comparison aborts and returns
                    // only this message.
                    return listOf(strings[5])
                }
            }
        }
        return messages
    }

    /**
     * Int takes precedence over VersionPath, and mixed operands are converted. For example,
     * compareValues(10, "9") compares 10 with 9 and is positive, whereas string order would put
     * "10" before "9".
     */
    private fun compareValues(o1: Any, o2: Any): Int {
        val result: Int
        if (o1 is Int || o2 is Int) {
            result = toInt(o1).compareTo(toInt(o2))
        } else if (o1 is VersionPath || o2 is VersionPath) {
            result = toVersion(o1).compareTo(toVersion(o2))

        } else {
            result = o1.toString().compareTo(o2.toString())
        }
        return result
    }

    private fun toInt(any: Any): Int {
        // Non-integer numbers are truncated, so 2.9 becomes 2. A string that is not a base-10
        // integer makes parseInt throw NumberFormatException. Any other type counts as 0.
        return if (any is Number) {
            any.toInt()
        } else if (any is String) {
            Integer.parseInt(any, 10)
        } else {
            0
        }
    }

    private fun toVersion(any: Any): VersionPath {
        // A string is wrapped in a new VersionPath, and any other type maps to VersionPath.empty.
        return if (any is VersionPath) {
            any
        } else if (any is String) {
            VersionPath(any)
        } else {
            VersionPath.empty
        }
    }

    companion object {
        private val strings: Array<String>

        // string table decoded in two segments at class load
        init {
            val table = Array(20) { "" }
            var index = 0
            var data = ""
            var length = "".length
            var chunk = 0x12
            var key = 89
            var secondPart = false
            var pos = -1
            // Same length-prefixed layout as the first segment; the second segment starts over
            // with length 9 and key 82.
            while (true) {
                pos++
                table[index++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = "".length
                chunk = 9
                key = 82
                secondPart = true
                pos = -1
            }
            strings = table
        }

        // gives the comparison validators access to the private value comparison
        @JvmStatic
        fun compare(validator: PropertyValidator, first: Any, second: Any): Int {
            return validator.compareValues(first, second)
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 4
                    1 -> 35
                    2 -> 124
                    3 -> 117
                    4 -> 31
                    5 -> 36
                    else -> 79
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
