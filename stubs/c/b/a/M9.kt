// Stand-in for the obfuscated okhttp-tls name in `c.b.a` (okhttp3.tls.internal): M9 = TlsUtil.
// okhttp-tls 4.12.0 does the work.
package c.b.a

import java.security.cert.X509Certificate
import javax.net.ssl.X509KeyManager
import okhttp3.tls.HeldCertificate
import okhttp3.tls.internal.TlsUtil

object M9 {
    /** `newKeyManager`: a key manager holding [heldCertificate] (none when null) and its chain. */
    fun a(keyStoreType: String?, heldCertificate: HeldCertificate?, intermediates: Array<X509Certificate>): X509KeyManager =
        TlsUtil.newKeyManager(keyStoreType, heldCertificate, *intermediates)
}
