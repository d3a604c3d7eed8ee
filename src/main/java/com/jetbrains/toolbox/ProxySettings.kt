package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * The proxy section of the settings ([SettingsFile.proxySettings]): whether requests go through the proxy, where it
 * is, and the user to sign in to it as (the password is in the keychain, [SettingsFile.password]).
 */
class ProxySettings(private val node: ObjectNode) {
    val isEnabled: Boolean
        get() = node.get(ENABLED).optBoolean()

    val host: String
        get() = node.get(HOST).optString()

    val port: Int
        get() = node.get(PORT).optInt()

    val user: String
        get() = node.get(USER).optString()

    private companion object {
        const val ENABLED = "enabled"
        const val HOST = "host"
        const val PORT = "port"
        const val USER = "user"
    }
}
