/*
 * Reads and writes the binary payload table of an envelope; the add helpers work only between
 * startBinaryPayload and endBinaryPayload, after the mime string and the data vector have been
 * created in the same builder.
 */
package protocol

import com.google.flatbuffers.FlatBufferBuilder
import com.google.flatbuffers.Table

/** The binary payload of an [Envelope]: `table BinaryPayload { mimeType: string; data: [ubyte]; }`. */
class BinaryPayload : Table() {
    fun mimeType(): String = __offset(4).let { if (it != 0) __string(it + bb_pos) else "" }

    /** A copy of the data bytes. */
    fun data(): ByteArray {
        // Vtable offset 6 is field 1; a missing vector gives an empty array rather than null, and
        // element size 1 means one byte per element.
        val buffer = __vector_as_bytebuffer(6, 1) ?: return ByteArray(0)
        return ByteArray(buffer.remaining()).also { buffer.get(it) }
    }

    companion object {
        @JvmStatic
        fun startBinaryPayload(builder: FlatBufferBuilder) = builder.startTable(2)

        @JvmStatic
        fun addMimeType(builder: FlatBufferBuilder, mimeTypeOffset: Int) = builder.addOffset(0, mimeTypeOffset, 0)

        @JvmStatic
        fun addData(builder: FlatBufferBuilder, dataOffset: Int) = builder.addOffset(1, dataOffset, 0)

        @JvmStatic
        fun endBinaryPayload(builder: FlatBufferBuilder): Int = builder.endTable()
    }
}
