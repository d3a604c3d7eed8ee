/*
 * Stores one JSON object per CacheRequest in a file inside the request's directory. After each
 * write that changes the file, it publishes the request to subscribers. read logs any failure and
 * returns null. write skips read-only requests and leaves the file alone when its current text
 * already equals the serialized node. The file name and log text come from a string table built
 * once in the companion object.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import org.tinylog.kotlin.Logger

class FileValueStore : ValueStore() {
    private val cache = StateHolder<CacheRequest>()

    /**
     * Subscribers receive the CacheRequest whose file was just rewritten, not the node itself.
     */
    val observeCache: Observable<CacheRequest>
        get() = cache.subscribable

    /**
     * The file name is fixed, so every request with the same directory maps to the same file.
     */
    private fun fileFor(env: CacheRequest): File = File(env.directory, strings5[9])

    override fun read(env: CacheRequest): ObjectNode? {
        try {
            return FileStore.readFile(fileFor(env))
        } catch (e: Throwable) {
            Logger.info(strings5[8] + strings5[3] + e.message)
        }
        return null
    }

    override fun write(env: CacheRequest, r: ObjectNode) {
        if (env.isReadOnly()) {
            Logger.warn(strings5[12])
            return
        }
        val file: File = fileFor(env)

        // When there is no file, strings5[4] stands in for the old text. The comparison below then
        // decides whether to write.
        val before = if(file.exists()) file.readText() else strings5[4]

        val json = ObjectCodec.serialize(r)

        // Comparing text avoids rewriting and republishing when nothing changed. A node that
        // serializes to identical text leaves both the file and the subscribers untouched.
        if(before != json) {
            try {
                file.writeText(json)
                Logger.debug(strings5[2] + file.canonicalPath)
                Logger.debug(strings5[0] + before + strings5[5] + json + strings5[7])
                // Publishing comes after writeText succeeds. A failed write only logs a warning
                // and notifies no one.
                cache.publish(env)
            } catch (e: Throwable) {
                Logger.warn(e, strings5[6])
            }
        }
    }

    companion object {
        // Two packed segments of length-prefixed chunks, each decoded with its own key
        private val strings5: Array<String> = run {
            val table = arrayOfNulls<String>(13)
            var count = 0
            // This builds a thirteen-entry table with the same chunk scheme used in the other
            // files, here with segment keys 42 and 54.
            for ((packed, firstLength, segmentKey) in listOf(Triple("", 19, 42), Triple("", 7, 54))) {
                var chunkLength = firstLength
                var index = 0
                while (true) {
                    table[count++] = decodeString2(segmentKey, packed.substring(index, index + chunkLength).toXorChars5())
                    index += chunkLength
                    if (index >= packed.length) break
                    chunkLength = packed[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun String.toXorChars5(): CharArray {
            val arr: CharArray = toCharArray()
            // A one-character chunk is first XORed with key5() before decodeString2 runs.
            if (arr.size < 2) arr[0] = (arr[0].code xor key5().code).toChar()
            return arr
        }

        private fun key5(): Char = 126.toChar() // '~'

        private fun decodeString2(key: Int, arr: CharArray): String {
            val mask: IntArray = intArrayOf(32, 27, 43, 24, 73, 82, 126)
            for (i in arr.indices) {
                arr[i] = (arr[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(arr).intern()
        }
    }
}
