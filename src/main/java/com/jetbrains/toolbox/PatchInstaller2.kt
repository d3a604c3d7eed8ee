/*
 * Checks local items and patches before use. tryInstall and tryVerify wrap the throwing checks and
 * turn any Throwable into false, so one bad entry is skipped rather than stopping the caller.
 * resolveTargetFile reads a file name from the item's metadata and requires it to be non-empty, to
 * stay inside the directory after canonical resolution, and to name an existing regular file.
 * verifyPatch requires one field of the patch JSON to equal a fixed table entry. Failures go
 * through fail with messages taken from the string table.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

/**
 * Checks local items and patches before they are used: a local item must point to an
 * existing file inside its directory, and a patch must carry the expected descriptor value.
 */
class PatchInstaller2 internal constructor() {
    fun tryInstall(item: Context): Boolean {
        return try {
            // Because Throwable is caught, missing metadata keys also just give false.
            resolveTargetFile(item, item.installDir)
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun tryVerify(patch: Plugin): Boolean {
        return try {
            verifyPatch(patch)
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun resolveTargetFile(item: Context, directory: File): File {
        val descriptor: ObjectNode = item.metadata()
        val fileName =
            descriptor.get(strings[1]).asObject().get(strings[3]).optString()
        // The File is built before the empty check; with an empty name it points at the directory
        // itself.
        val target = File(directory, fileName)
        if (fileName.isEmpty()) {
            fail(strings[9])
        }
        // Canonical resolution removes ".." and links: under /opt/app, "../other/bin" becomes
        // /opt/other/bin and fails the prefix test. Appending the separator also rejects a sibling
        // like /opt/app2 and the directory itself.
        val canonicalPath = target.canonicalPath
        // The target must stay inside the item's directory
        if (!canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
            fail(strings[5])
        }
        // isFile is false for directories and missing paths.
        if (!target.isFile) {
            fail(strings[0])
        }
        return target
    }

    fun verifyPatch(patch: Plugin) {
        val patchNode = patch.json
        val value = patchNode.get(strings[8]).optString()
        if (value != strings[6]) {
            // The value found is appended to the message so a mismatch shows what was read.
            fail(strings[2] + value)
        }
    }

    companion object {
        /**
         * Decoded once per class load; the checks look up keys and messages here by index.
         */
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table: two packed segments, each decoded with its own key.
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(11)
            unpack("", 27, 70, result)
            unpack("", 36, 79, result)
            return result.toTypedArray()
        }

        private fun unpack(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                into.add(decode(key, prepare(data.substring(pos, pos + length))))
                pos += length
                if (pos >= data.length) {
                    return
                }
                length = data[pos].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only single-character pieces get this extra XOR before decoding.
                chars[0] = (chars[0].code xor 0x3c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven characters and is combined with the segment key.
                val mask = when (index % 7) {
                    0 -> 110
                    1 -> 70
                    2 -> 53
                    3 -> 94
                    4 -> 107
                    5 -> 2
                    else -> 60
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
