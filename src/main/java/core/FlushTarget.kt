package core

/** Something that keeps output back until it is told to [flush] it. */
interface FlushTarget {
    fun flush()
}
