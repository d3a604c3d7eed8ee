package protocol

import com.google.flatbuffers.FlatBufferBuilder
import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A message between the native window and the JVM, in the flatbuffers layout of
 * `table Envelope { id: string; method: string; payload: Payload; }`, where
 * `union Payload { TextPayload = 1, BinaryPayload = 2 }`.
 */
class Envelope : Table() {
    fun id(): String = __offset(4).let { if (it != 0) __string(it + bb_pos) else "" }

    fun method(): String = __offset(6).let { if (it != 0) __string(it + bb_pos) else "" }

    /** The kind of [payload]: 1 for [TextPayload], 2 for [BinaryPayload], 0 for none. */
    fun payloadType(): Byte = __offset(8).let { if (it != 0) bb.get(it + bb_pos) else 0 }

    /** Points [table] at the payload; returns it, or null when the envelope has none. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Table> payload(table: T): T? = __offset(10).let { if (it != 0) __union(table, it + bb_pos) as T else null }

    companion object {
        @JvmStatic
        fun getRootAsEnvelope(buffer: ByteBuffer): Envelope {
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            return Envelope().apply { __reset(buffer.getInt(buffer.position()) + buffer.position(), buffer) }
        }

        @JvmStatic
        fun startEnvelope(builder: FlatBufferBuilder) = builder.startTable(4)

        @JvmStatic
        fun addId(builder: FlatBufferBuilder, idOffset: Int) = builder.addOffset(0, idOffset, 0)

        @JvmStatic
        fun addMethod(builder: FlatBufferBuilder, methodOffset: Int) = builder.addOffset(1, methodOffset, 0)

        @JvmStatic
        fun addPayloadType(builder: FlatBufferBuilder, payloadType: Byte) = builder.addByte(2, payloadType, 0)

        @JvmStatic
        fun addPayload(builder: FlatBufferBuilder, payloadOffset: Int) = builder.addOffset(3, payloadOffset, 0)

        @JvmStatic
        fun endEnvelope(builder: FlatBufferBuilder): Int = builder.endTable()
    }
}
