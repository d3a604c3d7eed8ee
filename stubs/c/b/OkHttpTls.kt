// Stand-in for the obfuscated okhttp-tls name in `c.b` (okhttp3.tls): M4 = HandshakeCertificates.Builder.
// okhttp-tls 4.12.0 does the work; its obfuscated members are in com/jetbrains/toolbox/OkHttpMembers.kt.
package c.b

typealias M4 = okhttp3.tls.HandshakeCertificates.Builder
