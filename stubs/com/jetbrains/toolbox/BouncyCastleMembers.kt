// Stand-ins for the obfuscated members of BouncyCastle's CMS types (`org.b.*`: CMSSignedDataParser, CMSTypedStream,
// SignerInformation, JcaCertStoreBuilder, JcaX509CertSelectorConverter, JcaSignerInfoVerifierBuilder).
// bcpkix/bcprov 1.87 do the work; each function hands on to the real member named beside it.
package com.jetbrains.toolbox

import java.security.Provider
import java.security.cert.CertStore
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder
import org.bouncycastle.cms.CMSSignedDataParser
import org.bouncycastle.cms.CMSTypedStream
import org.bouncycastle.cms.SignerId
import org.bouncycastle.cms.SignerInformation
import org.bouncycastle.cms.SignerInformationStore
import org.bouncycastle.cms.SignerInformationVerifier
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter
import org.bouncycastle.util.Store

// CMSSignedDataParser (org.b.c.Ry)
/** `getSignedContent`: null for a detached signature */
fun CMSSignedDataParser.d() = signedContent
/** `getCertificates` */
fun CMSSignedDataParser.b(): Store<*> = certificates
/** `getSignerInfos` */
fun CMSSignedDataParser.a(): SignerInformationStore = signerInfos

// CMSTypedStream
/** `getContentStream` */
fun CMSTypedStream.b() = contentStream

// SignerInformation
/** `getSID` */
fun SignerInformation.a(): SignerId = sid
/** `verify` */
fun SignerInformation.b(verifier: SignerInformationVerifier): Boolean = verify(verifier)

// JcaCertStoreBuilder (org.b.b.a.Ro)
/** `addCertificates` */
fun JcaCertStoreBuilder.a(certificates: Store<*>): JcaCertStoreBuilder = addCertificates(certificates)
/** `build` */
fun JcaCertStoreBuilder.a(): CertStore = build()

// JcaX509CertSelectorConverter (org.b.c.a.Rw)
/** `getCertSelector` */
fun JcaX509CertSelectorConverter.a(signerId: SignerId): X509CertSelector = getCertSelector(signerId)

// JcaSignerInfoVerifierBuilder (org.b.c.a.RK)
/** `setProvider` */
fun JcaSignerInfoVerifierBuilder.a(provider: Provider): JcaSignerInfoVerifierBuilder = setProvider(provider)
/** `build` */
fun JcaSignerInfoVerifierBuilder.a(certificate: X509Certificate): SignerInformationVerifier = build(certificate)
