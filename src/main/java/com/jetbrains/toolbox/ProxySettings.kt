package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * The proxy section of the settings ([SettingsFile.proxySettings]): whether requests go through the proxy, where it
 * is, and the user to sign in to it as (the password is in the keychain, [SettingsFile.password]).
 */
class ProxySettings(private val node: fR) {
    val isEnabled: Boolean
        get() = node.a(ENABLED).optBoolean()

    val host: String
        get() = node.a(HOST).optString()

    val port: Int
        get() = node.a(PORT).optInt()

    val user: String
        get() = node.a(USER).optString()

    private companion object {
        const val ENABLED = "enabled"
        const val HOST = "host"
        const val PORT = "port"
        const val USER = "user"
    }
}
