package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Trusts what [delegate] trusts (the platform's certificates and the ones the user pinned). A server chain it
 * refuses is offered to [listeners], so that the user can choose to trust its top certificate.
 */
class PinnedTrustManager(val delegate: X509TrustManager, private val listeners: ChangeListeners) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
        delegate.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        try {
            delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            chain.lastOrNull()?.let { listeners.addCertificate(it) }
            throw e
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
}
