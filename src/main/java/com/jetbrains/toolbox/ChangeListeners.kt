/*
 * Builds and maintains the TLS trust configuration for OkHttp clients from the platform's trusted
 * certificates plus every currently valid X.509 certificate in a configured keystore file, and
 * rebuilds it when the settings report a change. The trust manager is a PinnedTrustManager that is
 * given this instance. Certificates passed to addCertificate are kept under a generated id and
 * published to subscribers. A later removeCertificate call either records the certificate's
 * fingerprint so it is ignored from then on, or writes it into the keystore and rebuilds the trust
 * configuration.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil
import org.tinylog.kotlin.Logger

class ChangeListeners(val environment: SettingsFile) {

    /**
     * Null until a reload succeeds; a failed reload leaves the previous value in place.
     */
    private var tlsContext: SslSettings? = null
    private val certificatesByAlias = mutableMapOf<String, X509Certificate>()
    private val trustedFingerprints = mutableSetOf<String>()

    /**
     * certificateEvents is initialised after this block, so nothing reached from here may use it
     * yet.
     */
    init {
        reloadTrustStore()
        environment.historySource.subscribe(ChangeHandler(this))
    }

    private val certificateEvents = Publisher<CertificateInfo>()

    fun installInto(clientBuilder: OkHttpClient.Builder) {
        try {
            // When no context has been built, the builder is left unchanged.
            tlsContext?.let { clientBuilder.sslSocketFactory(it.sslSocketFactory, it.trustManager) }
        } catch (e: Throwable) {
            Logger.warn(e, stringTable[36])
        }
    }

    internal fun reload() = reloadTrustStore()

    private fun reloadTrustStore() {
        try {
            val builder = HandshakeCertificates.Builder()
            builder.addPlatformTrustedCertificates()
            val state = environment.currentState()
            // An empty path or a missing file still yields a context trusting only platform
            // certificates.
            if (state.getTrustStorePath().isNotEmpty()) {
                val file = File(state.getTrustStorePath())
                if (file.exists()) {
                    Logger.info("${stringTable[19]}$file")
                    // This KeyStore.getInstance overload detects the keystore type from the file
                    // itself.
                    val keyStore = KeyStore.getInstance(file, state.getTrustStorePassword().toCharArray())
                    for (alias in keyStore.aliases().iterator()) {
                        val certificate = keyStore.getCertificate(alias)
                        if (certificate is X509Certificate) {
                            try {
                                // Expired or not-yet-valid certificates throw here and are skipped
                                // with a debug log; non-X.509 entries fall through to the warning
                                // below.
                                certificate.checkValidity()
                                Logger.info("${stringTable[7]}$alias${stringTable[38]}${certificate.subjectDN})")
                                builder.addTrustedCertificate(certificate)
                                continue
                            } catch (e: Throwable) {
                                Logger.debug("${stringTable[42]}${e.message}")
                                continue
                            }
                        }
                        Logger.warn("${stringTable[10]}$alias${stringTable[34]}")
                    }
                }
            }
            val certificates = builder.build()
            // Wrapping the built trust manager ties certificate checks to this instance, so
            // certificates can be reported back through addCertificate.
            val trustManager = PinnedTrustManager(certificates.trustManager, this)
            val keyManager = TlsUtil.newKeyManager(null, null)
            val sslContext = SSLContext.getInstance(stringTable[35])
            sslContext.init(arrayOf<KeyManager>(keyManager), arrayOf<TrustManager>(trustManager), SecureRandom())
            tlsContext = SslSettings(sslContext.socketFactory, trustManager)
        } catch (e: Throwable) {
            Logger.warn(e, stringTable[25])
        }
    }

    fun removeCertificate(id: String, trusted: Boolean) {
        // Removing the entry first means each id can be handled only once; an unknown or already
        // handled id is logged and ignored.
        val certificate = certificatesByAlias.remove(id)
        if (certificate == null) {
            Logger.warn("${stringTable[26]}$id")
            return
        }

        if (!trusted) {
            // Once recorded here, addCertificate silently drops later sightings of the same
            // certificate.
            trustedFingerprints.add(fingerprintOf(certificate.encoded).toHexString())
            Logger.debug("${stringTable[31]}$id${stringTable[39]}")
            return
        }

        try {
            Logger.debug("${stringTable[2]}$id${stringTable[27]}$certificate")
            val storePath = environment.currentState().getTrustStorePath()
            // Falls back to a file beside the settings file when no usable path is configured, and
            // passes that location to environment.mutate with a FileEntryWriter.
            val trustStoreLocation =
                File(storePath).takeIf { storePath.isNotEmpty() && it.exists() }
                    ?: environment.file.parentFile.resolveChild(stringTable[20]).also { location ->
                        environment.mutate(FileEntryWriter(location, this, storePath))
                    }
            // The password is read after the possible mutate, so it comes from the updated state.
            val password = environment.currentState().getTrustStorePassword().toCharArray()
            val keyStore = if (trustStoreLocation.exists()) {
                KeyStore.getInstance(trustStoreLocation, password)
            } else {
                // Loading with a null stream creates an empty keystore for the first stored entry.
                KeyStore.getInstance(stringTable[30]).also { it.load(null, password) }
            }
            keyStore.setCertificateEntry(id, certificate)
            // Rewrites the whole file, then reloads so the added certificate is trusted by new
            // connections.
            FileOutputStream(trustStoreLocation).use { keyStore.store(it, password) }
            reloadTrustStore()
        } catch (e: Throwable) {
            Logger.info(e, "${stringTable[12]}$id")
        }
    }

    /**
     * False when no context exists; relies on X509Certificate equality against the delegate's
     * accepted issuers.
     */
    fun isTrusted(certificate: X509Certificate): Boolean =
        tlsContext?.trustManager?.delegate?.acceptedIssuers?.contains(certificate) == true

    fun addCertificate(certificate: X509Certificate) {
        val fingerprint = fingerprintOf(certificate.encoded)

        if (fingerprint.toHexString() in trustedFingerprints) {
            return
        }

        // The id is the first 7 characters of the lowercased subject with regex matches removed, a
        // dash, and the first 8 hex characters of the fingerprint. A cleaned subject "abcdefghij"
        // and a fingerprint beginning "01234567" give "abcdefg-01234567". A colliding id replaces
        // the earlier entry.
        val id =
            "${certificate.subjectDN.name.run { replace(stringTable[37].toRegex(), "") }.lowercase().take(7)}-${fingerprint.toHexString().take(8)}"
        certificatesByAlias[id] = certificate
        Logger.debug("${stringTable[41]}$id")
        certificateEvents.publish(
            CertificateInfo(
                id,
                certificate.subjectDN.name,
                certificate.issuerDN.name,
                certificate.notBefore.toString(),
                certificate.notAfter.toString(),
                fingerprint.joinToString(separator = " ", transform = { "%02X".format(it) })
            )
        )
    }

    fun getCertificates(): Observable<CertificateInfo> = certificateEvents.subscribable

    companion object {
        private val stringTable: Array<String> = decodeStringTable()

        // Rebuilds the string table from two length-prefixed segments, each decoded with its own key.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStringTable(): Array<String> {
            // One slot for each decoded chunk across both segments.
            val table = arrayOfNulls<String>(43)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 5
            var position = -1
            var key = 47
            var lastSegment = false
            while (true) {
                position++
                table[count++] = decode(key, unmask(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    // After each chunk, the next character gives the length of the following
                    // chunk.
                    chunkLength = data[position].toInt()
                    continue
                }
                if (lastSegment) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '-'.toInt()
                position = -1
                key = 70
                lastSegment = true
            }
            return table as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-character chunks get this extra XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0xb).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt cycles with period 7 over character positions and is combined with the
                // segment key.
                val salt = when (index % 7) {
                    0 -> 41
                    1 -> 108
                    2 -> 120
                    3 -> 81
                    4 -> 100
                    5 -> 5
                    else -> 11
                }
                chars[index] = (chars[index].toInt() xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

/** The fingerprint of an encoded certificate: its digest ([digest2]). */
private fun fingerprintOf(encoded: ByteArray): ByteArray = encoded.digest2()
