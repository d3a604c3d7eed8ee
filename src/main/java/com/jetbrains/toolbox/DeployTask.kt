/*
 * Opens a path with a launcher made for an installation. On success it logs the path at debug
 * level. On any failure it logs the path and exception message at info level and shows an error
 * built from the app's display name and the exception message. The installation is held in a Ref
 * and is read only when the task runs.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref
import org.tinylog.kotlin.Logger

internal class DeployTask(
    private val appController: AppController,
    private val installation: Ref.ObjectRef<*>,
    private val path: String
) : () -> Unit {

    override fun invoke() {
        openPath()
    }

    fun openPath() {
        // The cast reads the Ref's element at call time, so a later reassignment is seen. A
        // non-Context element throws here, outside the try.
        val launcher = appController.installer.createRequest(installation.element as Context)
        try {
            launcher.runAtPath(path)
            Logger.debug(messages[1] + path)
        } catch (e: Throwable) {
            Logger.info(messages[0] + path + messages[4] + e.message)
            appController.notifier.showError(
                messages[3] + (installation.element as Context).app().displayName + messages[2] + e.message
            )
        }
    }

    companion object {
        /**
         * The combined list is indexed by position, so the first call's parts take the lower
         * indices.
         */
        private val messages: Array<String> = ArrayList<String>().also {
            unpack("", 29, 120, it)
            unpack("", 13, 23, it)
        }.toTypedArray()

        // Splits a packed literal into length-prefixed parts and decodes each.
        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var index = 0
            while (true) {
                out.add(decrypt(key, mask(packed.substring(index, index + length))))
                index += length
                if (index >= packed.length) {
                    break
                }
                length = packed[index].code
                index++
            }
        }

        // Flips the first char of a one-char literal before decoding.
        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        // Decodes an encrypted literal with a rolling XOR key.
        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 42
                    1 -> 95
                    2 -> 8
                    3 -> 20
                    4 -> 122
                    5 -> 72
                    else -> 86
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
