/*
 * Adapts one ItemState into a progress handle: each mutator writes fields on the shared state and
 * then calls notifier.notifyChanged so the AppStore can refresh. start marks the state running and
 * fires the start publisher. release unregisters the state from the notifier and fires the stop
 * publisher, so it is meant as the last call on a controller. A private string table built at
 * class load supplies the path that start sets and the prefixes for the debug log lines.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class ProgressController(private val state: ItemState, private val notifier: AppStore) {
    private val startEvents = Publisher<Unit>()
    private val stopEvents = Publisher<Unit>()

    fun getName(): String {
        return state.id
    }

    /**
     * Keeps only the digit characters of the id, in order; an id of a1b22 yields 122, and an id
     * with no digits yields an empty string.
     */
    val digits: String get() {
        return state.id.filter { it.isDigit() }
    }

    fun getLabel(): String {
        return state.label
    }

    /**
     * Reports the enabled flag of the state, which update and setMessage overwrite.
     */
    fun isFinished(): Boolean {
        return state.enabled
    }

    fun isRunning(): Boolean {
        return state.running.get()
    }

    /** Whether [start] was called: the task was asked to stop. */
    fun isCancelled(): Boolean = isRunning()

    /**
     * The path is set before the running flag is raised and the event is emitted, so start
     * subscribers already see the new path.
     */
    fun start() {
        state.path = e[7]
        state.running.set(true)
        Signals.emit(startEvents)
    }


    /**
     * Clears the status, the downloaded counter and the total, but leaves the path, enabled, label
     * and running flag as they were.
     */
    fun reset() {
        state.state = InstallState.HIDDEN
        state.downloaded.set(0)
        state.size = 0
        notifier.notifyChanged()
    }

    /**
     * Starts a new phase: the downloaded counter goes back to zero while size becomes the new
     * total, so later addProgress calls are measured against it.
     */
    fun update(status: InstallState, size: Long, path: String, enabled: Boolean = true) {
        Logger.debug(e[2] + path)
        state.state = status
        state.downloaded.set(0)
        state.size = size
        state.path = path
        state.enabled = enabled
        notifier.notifyChanged()
    }

    /**
     * Stores the message in the path field and the flag in enabled, so the path field holds either
     * a path or a message text.
     */
    fun setMessage(message: String, useAsPath: Boolean = true) {
        Logger.debug(e[6] + message)
        state.path = message
        state.enabled = useAsPath
        notifier.notifyChanged()
    }

    fun setProgressValue(value: Int) {
        setProgress(value.toLong())
    }

    /**
     * Zero or negative values are dropped without a notification, so the previous total stays in
     * place.
     */
    fun setProgress(value: Long) {
        if (value > 0L) {
            state.size = value
            notifier.notifyChanged()
        }
    }

    /**
     * Adds to the downloaded counter and caps it at the total; with size 100 and 90 downloaded, a
     * delta of 20 first gives 110, which is then set back to 100. A zero or negative delta changes
     * nothing and sends no notification.
     */
    fun addProgress(delta: Long) {
        if (delta > 0L) {
            if (state.downloaded.addAndGet(delta) > state.size) {
                state.downloaded.set(state.size)
            }
            notifier.notifyChanged()
        }
    }

    fun setTitle(text: String) {
        state.label = text
        notifier.notifyChanged()
    }

    /**
     * Exposes only the subscribable side of the publisher, so callers can listen while emitting
     * stays with start and release.
     */
    fun getStartEvents(): Observable<Unit> {
        return startEvents.subscribable
    }

    fun getStopEvents(): Observable<Unit> {
        return stopEvents.subscribable
    }

    /**
     * Unregisters before emitting, so stop subscribers run after the state has been removed from
     * the notifier.
     */
    fun release() {
        notifier.unregister(state)
        Signals.emit(stopEvents)
    }

    @Suppress("UNCHECKED_CAST")
    private companion object {
        /**
         * Filled once by the init block below; this class reads slots 2, 6 and 7.
         */
        private val e: Array<String>

        // Decodes the string table when the class is loaded
        init {
            // Fills the slots by reading chunks from each blob: the first chunk has a fixed
            // length, and every later chunk's length is the code of the character just before it.
            // When the first blob runs out, the loop switches once to a second blob with another
            // key and then stops.
            val table = arrayOfNulls<String>(10)
            var count = 0
            var blob = ""
            var key = 107
            var chunk = 5
            var pos = 0
            var lastBlob = false
            while (true) {
                table[count++] = decode(key, unmask(blob.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < blob.length) {
                    chunk = blob[pos].code
                    pos++
                    continue
                }
                if (lastBlob) {
                    break
                }
                lastBlob = true
                blob = ""
                key = 122
                chunk = 5
                pos = 0
            }
            e = table as Array<String>
        }

        /**
         * Only a one-character chunk gets an extra XOR on its single character; longer chunks pass
         * through unchanged.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        /**
         * XORs every character with the key combined with one of seven masks, chosen by the
         * character's position modulo 7, then interns the result so equal entries share one
         * instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 63
                    1 -> 58
                    2 -> 18
                    3 -> 15
                    4 -> 86
                    5 -> 55
                    else -> 25
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
