package com.jetbrains.toolbox

/**
 * The last [capacity] samples of a measurement, oldest first; all of them when no capacity is given.
 */
class SampleBuffer<T>(private val capacity: Int = Int.MAX_VALUE) {
    private val buffer = ArrayDeque<T>()

    val samples: List<T>
        get() = synchronized(buffer) { buffer.toList() }

    fun add(sample: T) {
        synchronized(buffer) {
            if (buffer.size == capacity) {
                buffer.removeFirst()
            }
            buffer.addLast(sample)
        }
    }
}
