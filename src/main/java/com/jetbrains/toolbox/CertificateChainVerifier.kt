package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CertificateFactory
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import org.b.b.a.Ro
import org.b.c.Ry
import org.b.c.a.RK
import org.b.c.a.Rw
import org.b.g.S0
import org.b.g.a.Tl
import org.b.i.b.Vl
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.tinylog.kotlin.Logger

class CertificateChainVerifier private constructor(trustedRootStream: InputStream) {
   private val trustRoot = lazy {
      CertificateFactory.getInstance("X.509").generateCertificate(trustedRootStream) as X509Certificate
   }

   private val rootCertificate: X509Certificate
      get() = this.trustRoot.value

   fun verifySignature(signature: ByteArray): ByteArray {
      val digestProvider = Tl() as S0
      val signedData = try {
         Ry(digestProvider, signature)
      } catch (e: Throwable) {
         Logger.info(e, strings[3] + e.message)
         fail(strings[13], e)
      }

      val content = signedData.d().b().use { stream -> Vl.b(stream) }
      val store = Ro().a(signedData.b()).a()
      val certificates = ArrayList<X509Certificate>()
      for (certificate in store.getCertificates(null)) {
         certificates.add(certificate as X509Certificate)
      }
      val intermediates = certificates.toSet()
      val validationState = BouncyCastleProvider()
      val signers = signedData.a().toList()
      check(signers.isNotEmpty()) { strings[14] }

      var index = 0
      for (signer in signers) {
         val certificate = checkNotNull(store.getCertificates(Rw().a(signer.a())).firstOrNull()) {
            strings[15] + index
         }
         val verifierBuilder = RK(digestProvider).apply { a(validationState) }
         check(signer.b(verifierBuilder.a(certificate as X509Certificate))) { strings[8] + index }
         // Throws when the signer's certificate does not chain up to the trusted root.
         buildCertPath(certificate, setOf(rootCertificate), intermediates)
         index++
      }
      return content
   }

   private fun buildCertPath(
      endOfChain: X509Certificate, trustedRoots: Set<X509Certificate>, intermediates: Set<X509Certificate>
   ): PKIXCertPathBuilderResult {
      val selector = X509CertSelector().apply { setCertificate(endOfChain) }
      val anchors = ArrayList<TrustAnchor>(trustedRoots.size)
      for (root in trustedRoots) {
         anchors.add(TrustAnchor(root, null))
      }
      val params = PKIXBuilderParameters(anchors.toSet(), selector)
      params.isRevocationEnabled = false
      params.addCertStore(CertStore.getInstance(strings[9], CollectionCertStoreParameters(intermediates)))
      return CertPathBuilder.getInstance(strings[12]).build(params) as PKIXCertPathBuilderResult
   }

   companion object {
      /** The class-path resource of the certificate the catalog's signatures must chain up to. */
      const val TRUST_ROOT = "/trust-root.cer"

      /** The verifier against the bundled [TRUST_ROOT]; without it no signature verifies. */
      @JvmStatic
      fun get() = CertificateChainVerifier(
         CertificateChainVerifier::class.java.getResourceAsStream(TRUST_ROOT) ?: InputStream.nullInputStream())

      // Strings are stored encoded and unpacked once when the class loads.
      private val strings: Array<String> = ArrayList<String>().also {
         unpack("", 31, 29, it)
         unpack("", 70, 39, it)
      }.toTypedArray()

      private fun unpack(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
         var length = firstLength
         var start = 0
         while (true) {
            out.add(decode(key, mask(data.substring(start, start + length))))
            start += length
            if (start >= data.length) {
               return
            }
            length = data[start].code
            start++
         }
      }

      private fun mask(s: String): CharArray {
         val chars = s.toCharArray()
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xb).toChar()
         }
         return chars
      }

      private fun decode(key: Int, chars: CharArray): String {
         for (i in chars.indices) {
            val salt = when (i % 7) {
               0 -> 98
               1 -> 76
               2 -> 25
               3 -> 53
               4 -> 18
               5 -> 11
               else -> 11
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
         }
         return String(chars).intern()
      }
   }
}
