/*
 * Verifies a CMS signed blob and returns its signed payload, but only after each signer's
 * signature checks out and each signer's certificate chains up to one root certificate read from a
 * class-path resource. get() builds an instance around that resource stream, and the root is
 * parsed lazily on first use. verifySignature parses the blob with Bouncy Castle and collects the
 * embedded certificates as candidate intermediates. It then verifies each signer and passes the
 * signer's certificate to buildCertPath for PKIX path building. Any failure surfaces as an
 * exception, never as a false result.
 */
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
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder
import org.bouncycastle.cms.CMSSignedDataParser
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider
import org.bouncycastle.util.io.Streams
import org.tinylog.kotlin.Logger

class CertificateChainVerifier private constructor(trustedRootStream: InputStream) {
   /**
    * Parsing happens on first access, not in the constructor, so building an instance never reads
    * the stream; an empty or malformed stream throws here, at the first verification.
    */
   private val trustRoot = lazy {
      CertificateFactory.getInstance("X.509").generateCertificate(trustedRootStream) as X509Certificate
   }

   private val rootCertificate: X509Certificate
      get() = this.trustRoot.value

   /**
    * Returns the signed content bytes, or throws if parsing, any signer check or any chain build
    * fails.
    */
   fun verifySignature(signature: ByteArray): ByteArray {
      val digestProvider = BcDigestCalculatorProvider()
      val signedData = try {
         CMSSignedDataParser(digestProvider, signature)
      } catch (e: Throwable) {
         // A parse failure is logged with its message, then handed to fail with the original
         // exception attached.
         Logger.info(e, strings[3] + e.message)
         fail(strings[13], e)
      }

      // The content is drained before any signer is verified because the streaming parser computes
      // digests while the content is read.
      val content = signedData.signedContent.contentStream.use { stream -> Streams.readAll(stream) }
      val store = JcaCertStoreBuilder().addCertificates(signedData.certificates).build()
      val certificates = ArrayList<X509Certificate>()
      // A null selector returns every certificate in the store, and the cast expects each one to
      // be X.509.
      for (certificate in store.getCertificates(null)) {
         certificates.add(certificate as X509Certificate)
      }
      // Every embedded certificate, the signers' own included, is offered as a possible
      // intermediate, and the set drops duplicates.
      val intermediates = certificates.toSet()
      val provider = BouncyCastleProvider()
      val signers = signedData.signerInfos.toList()
      // A blob with no signers is rejected, so unsigned content is never returned.
      check(signers.isNotEmpty()) { strings[14] }

      var index = 0
      for (signer in signers) {
         // The signer's certificate is found among the embedded ones by its signer identifier; if
         // it is absent, the message carries the zero-based signer index, so the third signer
         // reports 2.
         val certificate = checkNotNull(store.getCertificates(JcaX509CertSelectorConverter().getCertSelector(signer.sid)).firstOrNull()) {
            strings[15] + index
         }
         val verifierBuilder = JcaSignerInfoVerifierBuilder(digestProvider).apply { setProvider(provider) }
         // The signature must verify against that certificate before its chain is checked.
         check(signer.verify(verifierBuilder.build(certificate as X509Certificate))) { strings[8] + index }
         // Throws when the signer's certificate does not chain up to the trusted root.
         buildCertPath(certificate, setOf(rootCertificate), intermediates)
         index++
      }
      return content
   }

   /**
    * Builds a PKIX path from endOfChain to one of trustedRoots, using only the given intermediates
    * as extra certificates; throws when no path exists.
    */
   private fun buildCertPath(
      endOfChain: X509Certificate, trustedRoots: Set<X509Certificate>, intermediates: Set<X509Certificate>
   ): PKIXCertPathBuilderResult {
      // The selector pins the target to exactly this certificate.
      val selector = X509CertSelector().apply { setCertificate(endOfChain) }
      val anchors = ArrayList<TrustAnchor>(trustedRoots.size)
      for (root in trustedRoots) {
         anchors.add(TrustAnchor(root, null))
      }
      val params = PKIXBuilderParameters(anchors.toSet(), selector)
      // No revocation lookup is done, so revocation status plays no part in the result.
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

      /**
       * Splits data into segments: the first segment is firstLength chars long, and after each
       * segment one char whose code gives the next segment's length. For example, "abc", a char of
       * code 2, then "de" gives "abc" and "de". Each segment is decoded with key.
       */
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

      /**
       * Only a one-char segment is changed, by xoring its char with 0xb; longer segments are
       * returned as plain char copies.
       */
      private fun mask(s: String): CharArray {
         val chars = s.toCharArray()
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xb).toChar()
         }
         return chars
      }

      /**
       * Each char is xored with key xor a salt chosen by position mod 7, and positions 5 and 6
       * share salt 11. With key 29, position 0 uses 29 xor 98 = 127. Interning makes equal results
       * share one instance.
       */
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
