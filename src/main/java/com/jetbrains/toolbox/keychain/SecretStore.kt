package com.jetbrains.toolbox.keychain

/**
 * A place that keeps secrets, one for each service and account: the macOS keychain ([MacosKeychainBackend]) or the
 * encrypted file ([EncryptedSettingsStore]). [Keychain] picks the one to use.
 */
interface SecretStore {
    /** Whether the store can be used on this machine. */
    val enabled: Boolean

    /** The secret kept for [service] and [account], or null when there is none or it cannot be read. */
    fun getSecret(service: String, account: String): String?

    /** Keeps [secret] for [service] and [account]; an empty secret removes it where the store supports that. */
    fun putSecret(service: String, account: String, secret: String)
}
