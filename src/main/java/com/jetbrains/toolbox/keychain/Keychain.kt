package com.jetbrains.toolbox.keychain

import com.fasterxml.jackson.databind.node.ObjectNode
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.PlatformInfo2
import java.io.File

/**
 * The secrets of the settings ([com.jetbrains.toolbox.SettingsFile]) and of the signed-in accounts, each under a
 * key, kept in the macOS keychain on macOS, else in the encrypted file in the config folder.
 */
class Keychain {
    private val store: SecretStore = if (PlatformInfo2.isMac) MacosKeychainBackend() else encryptedFileStore()

    /** The secret kept under [key], or "" when there is none. */
    fun read(key: String): String = store.getSecret(SERVICE, key) ?: ""

    fun write(key: String, value: String) {
        store.putSecret(SERVICE, key, value)
    }

    /** Keeps [value] as its JSON text. */
    fun write(key: String, value: ObjectNode) = write(key, value.toString())

    companion object {
        private const val SERVICE = "tool-manager"
        private const val FILE_NAME = "secure-settings"

        // The encrypted store reads the file before writing it, so it must be there.
        private fun encryptedFileStore(): SecretStore {
            val file = File(AppPaths.configDir, FILE_NAME)
            file.parentFile?.mkdirs()
            file.createNewFile()
            return EncryptedSettingsStore(file)
        }
    }
}
