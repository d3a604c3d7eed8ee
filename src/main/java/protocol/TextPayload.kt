/*
 * Reads and writes the one-field text payload; build it by creating the string first, then calling
 * startTextPayload, addText and endTextPayload in that order.
 */
package protocol

import com.google.flatbuffers.FlatBufferBuilder
import com.google.flatbuffers.Table

/** The text payload of an [Envelope]: `table TextPayload { text: string; }`. */
class TextPayload : Table() {
    /**
     * A missing text field reads as an empty string.
     */
    fun text(): String = __offset(4).let { if (it != 0) __string(it + bb_pos) else "" }

    companion object {
        @JvmStatic
        fun startTextPayload(builder: FlatBufferBuilder) = builder.startTable(1)

        @JvmStatic
        fun addText(builder: FlatBufferBuilder, textOffset: Int) = builder.addOffset(0, textOffset, 0)

        @JvmStatic
        fun endTextPayload(builder: FlatBufferBuilder): Int = builder.endTable()
    }
}
