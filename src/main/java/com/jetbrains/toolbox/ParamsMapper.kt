package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Builds Jackson ObjectNode parameter objects. newParams returns a new node from createObject, and
 * buildParams fills that node with size fields whose shape depends on whether the resource has
 * details. putAuth writes a nested button object into a config node, and readAuth turns a nested
 * object into an App. Every key comes from fieldKeys, which the companion fills on first use.
 */
class ParamsMapper internal constructor() {

    fun newParams(app: App): ObjectNode {
        return createObject()
    }

    fun paramsFromRequest(context: Context): ObjectNode {
        val app = context.app()
        return newParams(app)
    }

    internal fun buildParams(resource: ResourceRef): ObjectNode {
        val item = resource.item
        val params = newParams(item)
        // With details, the node gets the total size, a true flag and the entry count, then
        // returns early. Without details, it instead gets item.size and a false flag under
        // different keys (7 and 6, not 2, 11 and 9).
        resource.details?.also {
            params.put(fieldKeys[2], it.totalSize())
            params.put(fieldKeys[11], true)
            params.put(fieldKeys[9], it.entries.size)
            return params
        }
        params.put(fieldKeys[7], item.size)
        params.put(fieldKeys[6], false)
        return params
    }

    /**
     * A null button leaves config unchanged. Otherwise replace overwrites any existing child under
     * the key.
     */
    fun putAuth(button: ActionButton?, config: ObjectNode) {
        if (button != null) {
            val obtainButton = createObject(
                fieldKeys[15] to true,
                fieldKeys[4] to button.id,
                fieldKeys[0] to button.title,
                fieldKeys[8] to button.isCancelable
            )
            config.replace(fieldKeys[3], obtainButton)
        }
    }

    fun readAuth(config: ObjectNode): App? {
        val node = config.get(fieldKeys[13]).asObject()
        val app = App(node)
        // An App that is not valid comes back as null, so callers get either a valid App or
        // nothing.
        return if (app.isValid) app else null
    }

    private companion object {
        /**
         * Sixteen slots are filled by two unpack calls. The second call starts at the index the
         * first one returns.
         */
        val fieldKeys: Array<String> = Array(16) { "" }.also {
            val next = unpack(it, 0, "", 8, 25)
            unpack(it, next, "", 9, 109)
        }

        // Decrypts the length-prefixed segments of an encrypted string pool into target
        private fun unpack(target: Array<String>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            // Same segment walk as in the other files. `count` returns the next free slot, and
            // only the XOR constants below differ.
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
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x20).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 35
                    1 -> 12
                    2 -> 63
                    3 -> 76
                    4 -> 117
                    5 -> 121
                    else -> 32
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
