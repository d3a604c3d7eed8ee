// Stand-in for the obfuscated okio name in `d` (okio): Nx = the `Okio` facade. okio (with OkHttp 4.12.0) does
// the work; the obfuscated members of BufferedSink/BufferedSource are in com/jetbrains/toolbox/OkHttpMembers.kt.
package d

import java.io.File
import okio.BufferedSink
import okio.Sink
import okio.appendingSink
import okio.buffer

object Nx {
    /** `appendingSink`: a sink that writes after the end of [file]. */
    fun a(file: File): Sink = file.appendingSink()

    /** `buffer`. */
    fun a(sink: Sink): BufferedSink = sink.buffer()
}
