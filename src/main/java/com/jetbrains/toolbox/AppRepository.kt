/*
 * Keeps the current catalog of products and addons, filled either by a feed refresh through
 * ApplicationListUpdater or by parsing a bundled resource with Parser. Both loading paths emit on
 * the same changes publisher once they have replaced the list, and subscribers reach that
 * publisher through updates or observeState. Reads return copies of the lists, and refreshes are
 * serialised by a lock.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class AppRepository(
    private val verifier: CertificateChainVerifier,
    version: String,
    private val tasks: AppStore,
    settings: SettingsFile
) : AppConfig, Repository {
    companion object {
        /**
         * Built once when the companion is initialised; every lookup below indexes this table, so
         * indices must stay below 12.
         */
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded blocks of length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(12)
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = 'N'.code
            var position = -1
            var key = 31
            var lastPart = false
            // Each pass takes chunkLength characters after the current length character, then
            // reads the next length character. When the first block runs out, the loop resets to
            // the second block with its own key and stops after that block.
            while (true) {
                position++
                decoded[index++] = decode(key, mask(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = "".length
                chunkLength = 'P'.code
                position = -1
                key = 87
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-character chunks get this extra XOR; longer chunks reach decode
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x63).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt repeats with period 7, so characters 0 and 7 use the same salt; each
                // character is XORed with key xor salt.
                val salt = when (i % 7) {
                    0 -> 105
                    1 -> 49
                    2 -> 44
                    3 -> 81
                    4 -> 25
                    5 -> 81
                    else -> 99
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // Interning lets equal entries share one instance.
            return String(chars).intern()
        }
    }

    private val changes = Publisher<Unit>()
    /**
     * Three sources are passed; the middle one places the version argument between two table
     * entries.
     */
    internal val feeds = ItemCollector(
        verifier, listOf(strings[6], "${strings[10]}$version${strings[9]}", strings[0]), settings, tasks,
    )

    internal var apps: List<ProductInfo> = emptyList()
    internal var plugins: List<SettingsHolder> = emptyList()

    /**
     * toList hands out a snapshot, so later reassignment of apps and changes made by callers do
     * not affect each other.
     */
    override val products: List<ProductInfo>
        get() = apps.toList()

    override val addons: List<SettingsHolder>
        get() = plugins.toList()

    override val updates: Observable<Unit>
        get() = changes.subscribable

    override fun observeState(): Observable<Unit> = updates

    /** Loads the feeds again; true when the catalog changed, so that the model is to be built anew. */
    override fun shouldDownload(force: Boolean): Boolean = refresh(force)

    /**
     * Serialises refreshes so two callers never run the updater at the same time.
     */
    private val lock = ReentrantLock()

    override fun refresh(networkAllowed: Boolean): Boolean {

        // The updater reports a change through this shared flag, which stays readable after the
        // lambda returns.
        val updated = Ref.BooleanRef()

        lock.withLock {
            // runBlocking holds the calling thread, and the lock, until the updater coroutine
            // completes.
            runBlocking { ApplicationListUpdater(this@AppRepository, networkAllowed, updated)(this) }
        }

        // The emit happens only when the updater set the flag, and only after the lock is
        // released.
        if (updated.element)
            Signals.emit(changes)

        return updated.element
    }

    /**
     * Fills the catalog from a classpath resource instead of the network. On a parse failure it
     * logs a warning and returns with apps unchanged and nothing emitted.
     */
    fun runInCache() {
        Logger.trace(strings[2])
        val path = strings[8]
        // The whole resource is read into memory, and use closes the stream before parsing.
        val bytes = this.javaClass.getResourceAsStream(path).use { it.readAllBytes() }
        val response = try {
            Parser(verifier).parse(path, bytes)
        } catch (ex: Throwable) {
            Logger.warn(ex, strings[5])
            return
        }
        // Only apps is replaced; plugins keeps its earlier value.
        apps = response.feedItems
        Signals.emit(changes)
    }
}
