/*
 * Adapts a nullable check result into a call. A non-null CheckRequest is forwarded to the stored
 * callback together with the stored progress controller, and a null one shows a fixed error. The
 * controller is released here after either branch, whatever the callback itself does with it.
 */
package com.jetbrains.toolbox

internal class ConnectionResultHandler(
    private val appController: AppController,
    private val callback: (CheckRequest, ProgressController) -> Unit,
    private val request: ProgressController
) : (CheckRequest?) -> Unit {

    override fun invoke(check: CheckRequest?) {
        if (check != null) {
            callback(check, request)
        } else {
            appController.notifier.showError(failureMessage)
        }
        // Release happens only after the callback returns, so the callback can still use the
        // controller.
        request.release()
    }

    companion object {
        /**
         * Decoded once at class load with key 25. Unlike the other tables, this one is a single
         * literal with no length-prefixed parts.
         */
        private val failureMessage = decrypt(25, mask(""))

        // Flips the first char of a one-char literal before decoding.
        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        // Decodes an encrypted literal with a rolling XOR key.
        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 100
                    1 -> 72
                    2 -> 63
                    3 -> 51
                    4 -> 38
                    5 -> 53
                    else -> 65
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
