/*
 * Keeps at most one progress-task entry per key, with the key built from an item, an app or a
 * resource reference, and guards every entry with a single lock. register stores a button snapshot
 * in the cache, publishes the key through the state holder and subscribes a stop-event listener
 * tied to that key. The find methods read the same cache under the lock. suspendUntilEmpty waits
 * for the cache to drain, then blocks all registration while its callback runs.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

/**
 * Built once when the file loads; the members below pick entries by index, so the decoded order
 * must stay fixed.
 */
private val strings: Array<String> = decodeStringTable(
    20,
    0x78,
    intArrayOf(29, 4, 13, 68, 101, 78, 120),
    Triple("", 4, 29),
    Triple("", 2, 59)
)

// Decodes the obfuscated string table: each segment is a run of length-prefixed chunks XOR-ed with a rotating key
private fun decodeStringTable(size: Int, mask: Int, shifts: IntArray, vararg segments: Triple<String, Int, Int>): Array<String> {
    val result = arrayOfNulls<String>(size)
    var count = 0
    // Only the first chunk's length is given. After each chunk, the next character holds the
    // following chunk's length, and pos++ at the loop top skips it. For firstLength 4, characters
    // 0 to 3 decode, pos becomes 4, the length is read from index 4, and the next chunk starts at
    // 5.
    for ((data, firstLength, key) in segments) {
        var length = firstLength
        var pos = -1
        while (true) {
            pos++
            val chars = data.substring(pos, pos + length).toCharArray()
            // A chunk of one character gets an extra XOR with mask before the keyed pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor mask).toChar()
            }
            for (index in chars.indices) {
                // The key is combined with a shift chosen by position modulo 7, so the shift
                // pattern repeats every seven characters.
                chars[index] = (chars[index].code xor (key xor shifts[index % 7])).toChar()
            }
            result[count++] = String(chars).intern()
            pos += length
            if (pos >= data.length) break
            length = data[pos].code
        }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

class TaskRegistry(private val tasks: AppStore) {

    internal val keys = StateHolder<String?>()
    internal val lock = ReentrantLock()
    private val paused = AtomicBoolean(false)
    internal val cache = mutableMapOf<String, ActionButton>()

    /**
     * Takes and releases the lock on each pass until the cache is empty. The paused flag is set
     * inside the same locked check, so no register call can land between seeing the cache empty
     * and pausing. The flag is cleared only after callback returns normally.
     */
    fun suspendUntilEmpty(callback: () -> Unit) {
        while (!lock.withLock {
                val empty = cache.isEmpty()
                if (empty) paused.set(true)
                empty
            }) {
            // spin until every registered task has been removed
        }
        callback()
        lock.withLock { paused.set(false) }
    }

    fun findSharedTask(): ActionButton? = findByKey(strings[11])
    fun findSystemTask(): ActionButton? = findByKey(strings[6])

    fun findForItem(item: Context): ActionButton? {
        return findByKey(itemKey(item))
    }

    fun findForApp(app: App): ActionButton? {
        return findByKey(idKey(app))
    }

    fun registerSharedTask(task: ProgressController): ProgressController? = register(strings[13], task)

    fun registerSystemTask(task: ProgressController): ProgressController? = register(strings[17], task)

    /**
     * Returns null and releases the newly created task when the key is already taken or the
     * registry is paused. The caller gets the controller back only when it now owns the slot.
     */
    fun startTask(item: Context, title: String, state: InstallState, cancellable: Boolean = true): ProgressController? {
        Logger.trace(strings[7] + title + strings[2] + item.installPath)
        val task = tasks.createTask(title, state, cancellable)
        val registered = register(itemKey(item), task)
        if (registered == null) {
            task.release()
        }
        return registered
    }

    fun registerForItem(item: Context, progress: ProgressController): ProgressController? {
        return register(itemKey(item), progress)
    }

    internal fun registerForReference(item: ResourceRef, task: ProgressController): ProgressController? {
        return register(referenceKey(item), task)
    }

    /**
     * Joins item id and tag, so two items with the same id but different tags get separate slots.
     */
    private fun itemKey(item: Context) = strings[12] + item.id + strings[16] + item.tag

    private fun idKey(app: App) = strings[14] + app.name

    /**
     * Shares idKey's prefix and item name, then appends the source directory.
     */
    private fun referenceKey(item: ResourceRef) =
        strings[14] + item.item.name + strings[18] + item.source.directory

    fun currentKey(): StateFlow<String?> = keys.subscribable

    private fun findByKey(key: String): ActionButton? = lock.withLock { cache[key] }

    /**
     * The listener made from this registry, key and task is subscribed before the cache entry is
     * stored and the key published, all while the lock is held. A duplicate key or a paused
     * registry only logs and returns null, leaving any existing entry untouched.
     */
    private fun register(key: String, task: ProgressController): ProgressController? = lock.withLock {
        var registered: ProgressController?
        if (paused.get()) {
            Logger.info(strings[10])
            registered = null
        } else if (!cache.containsKey(key)) {
            task.getStopEvents().subscribe(RemoveKeyUnderLock(this, key, task))

            // The cache holds a snapshot of name, label and finished state taken at this moment,
            // not the controller itself.
            cache[key] = ActionButton(task.getName(), task.getLabel(), task.isFinished())
            keys.publish(key)
            registered = task
        } else {
            Logger.info(strings[9] + key)
            registered = null
        }
        registered
    }
}
