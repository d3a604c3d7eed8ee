// Stand-in for the obfuscated BouncyCastle name in `org.b.i.b` (org.bouncycastle.util.io): Vl = Streams.
// bcprov 1.87 does the work.
package org.b.i.b

import java.io.InputStream
import org.bouncycastle.util.io.Streams

object Vl {
    /** `readAll`: the rest of [stream]. */
    fun b(stream: InputStream): ByteArray = Streams.readAll(stream)
}
