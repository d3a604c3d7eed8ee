/*
 * Keeps secrets per service and account in one file that holds an encrypted JSON object mapping
 * service to account to secret. Each getSecret or putSecret reads the whole file and decrypts it
 * with a key derived from the getKeyBytes password inside createCipher. It then re-encrypts the
 * whole object and writes it back. Log messages and cipher algorithm names come from a string
 * table decoded once when the class loads. Failures are logged rather than thrown to callers.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.*
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.kotlin.Logger

class EncryptedSettingsStore(
        private val secureSettingsFile: File
        ) : SecretStore {
    companion object {
        private val strings: Array<String> = decodeStrings()

        // The string table is stored as packed blocks of length-prefixed, masked entries
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val blocks = arrayOf("", "")
            val blockKeys = intArrayOf(8, 113)
            val firstLengths = intArrayOf(20, 9)
            val decoded = arrayOfNulls<String>(24)
            var count = 0
            for (block in blocks.indices) {
                val packed = blocks[block]
                var position = 0
                var entryLength = firstLengths[block]
                while (true) {
                    decoded[count++] = decodeEntry(blockKeys[block], unmask(packed.substring(position, position + entryLength)))
                    position += entryLength
                    if (position >= packed.length) {
                        break
                    }
                    entryLength = packed[position].toInt()
                    position++
                }
            }
            return decoded as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-char entries get this extra XOR; longer entries are returned unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x53).toChar()
            }
            return chars
        }

        private fun decodeEntry(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every 7 chars and is combined with the block key: for block 0
                // (key 8) at index 9, 9 % 7 = 2 gives 87, and 8 xor 87 = 95 is XORed into that
                // char.
                val mask = when (index % 7) {
                    0 -> 114
                    1 -> 106
                    2 -> 87
                    3 -> 99
                    4 -> 78
                    5 -> 35
                    else -> 83
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override val enabled = true
    /**
     * Every key derivation uses this same salt, so encrypt and decrypt derive the same key from
     * the same password.
     */
    private val salt = ByteArray(16)

    override fun getSecret(service: String, account: String): String? {
        // If the file cannot be read or the cipher cannot be built, the exception reaches the
        // catch and null is returned.
        try {
            val key = getKeyBytes()
            val json = decrypt(key, secureSettingsFile.readBytes())
            val credentialMap = json[service]?.jsonObject
            val secret = credentialMap?.get(account)?.jsonPrimitive?.content
            // The file is rewritten even on a read, so an empty object that decrypt substituted
            // gets stored back encrypted.
            secureSettingsFile.writeBytes(encrypt(key, json))
            key.fill(0)
            return secret
        }
        catch (e: Throwable) {
            Logger.warn(e, strings[1])
            return null
        }
    }

    override fun putSecret(service: String, account: String, secret: String) {
        try {
            val json = decrypt(getKeyBytes(), secureSettingsFile.readBytes())
            val cache = json.toMutableMap()
            val serviceCredentials = cache.computeIfAbsent(service, EmptyStoreFunction)

            val serviceContents = serviceCredentials.jsonObject.toMutableMap()
            serviceContents[account] = JsonPrimitive(secret)
            // JsonObject cannot be changed in place, so the edited copy replaces the service entry
            // and the whole object is re-encrypted.
            cache[service] = JsonObject(serviceContents)
            secureSettingsFile.writeBytes(encrypt(getKeyBytes(), JsonObject(cache)))
            getKeyBytes().fill(0)
        }
        catch (e: Throwable) {
            Logger.warn(e, strings[3])
        }
    }

    private fun getKeyBytes(): ByteArray {
        // The system property, when set, takes priority over the built-in fallback password.
        val encryptionKeyString = System.getProperty(strings[22]) ?: strings[5]
        return encryptionKeyString.toByteArray(Charsets.UTF_8)

    }

    private fun createCipher(key: ByteArray, opMode: Int): Cipher {
        val ivParam = IvParameterSpec(ByteArray(16))
        val factory = SecretKeyFactory.getInstance(strings[0])
        val keyChars = ArrayList<Char>(key.size)
        // Each byte becomes a char through its integer value, so negative bytes from non-ASCII
        // UTF-8 map to chars 0xFF80 through 0xFFFF.
        for (keyByte in key) {
            keyChars.add(keyByte.toChar())
        }
        // The key is derived again, with 65536 iterations and a 256-bit length, on every call, so
        // each get or put pays this cost twice.
        val spec = PBEKeySpec(keyChars.toCharArray(), salt, 65536, 256)
        val secretKey = factory.generateSecret(spec)
        val secretKeySpec = SecretKeySpec(secretKey.encoded, strings[21])
        val cipher = Cipher.getInstance(strings[19])
        cipher.init(opMode, secretKeySpec, ivParam)
        return cipher
    }

    private fun encrypt(keyBytes: ByteArray, json: JsonObject): ByteArray {
        try {
            val cipher = createCipher(keyBytes, Cipher.ENCRYPT_MODE)
            return cipher.doFinal(config.encodeToString(JsonObject.serializer(), json).toByteArray(Charsets.UTF_8))
        }
        catch (t: Throwable) {
            Logger.warn(strings[18] + t)
            // Rethrowing makes getSecret and putSecret stop before they write the file.
            throw t
        }
    }

    private fun decrypt(keyBytes: ByteArray, storeContents: ByteArray): JsonObject {
        try {
            val cipher = createCipher(keyBytes, Cipher.DECRYPT_MODE)
            return config
                    .parseToJsonElement(String(cipher.doFinal(storeContents), Charsets.UTF_8))
                    .jsonObject
        }
        catch (t: Throwable) {
            // Any decryption or parse failure truncates the file and continues with an empty
            // store, so the secrets stored before are discarded.
            Logger.warn(strings[10] + t + strings[8])
            secureSettingsFile.writeText("")
            return JsonObject(emptyMap())
        }
    }
}
