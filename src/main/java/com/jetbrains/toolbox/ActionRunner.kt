/*
 * Runs an install-or-update action for one tool. It finds the tool in the source JSON, allocates
 * an install directory, looks up an update against the target JSON, and then either publishes a
 * service state or installs the update, switches to the new build and reports analytics. Each
 * failing stage before the install shows an error and stops. User-facing and analytics text comes
 * by index from a message table that is built once when the class loads.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger

/**
 * Implements the function type so an instance can be passed wherever a (CheckRequest,
 * ProgressController) callback is expected.
 */
internal class ActionRunner(
    private val appController: AppController,
    private val source: ObjectNode,
    private val target: ObjectNode
) : (CheckRequest, ProgressController) -> Unit {

    override fun invoke(request: CheckRequest, progress: ProgressController) {
        runAction(request, progress)
    }

    fun runAction(request: CheckRequest, progress: ProgressController) {
        val tool = request.find(source)
        if (tool == null) {
            appController.notifier.showError(messages[7])
            return
        }

        val directory = try {
            appController.installer.allocateDirectory(tool.current)
        } catch (t: Throwable) {
            val errorMessage = t.message ?: messages[8]
            appController.notifier.showError(errorMessage)
            return
        }

        // The update is resolved against the freshly allocated directory, so allocation has to
        // succeed first.
        val update = tool.findUpdate(directory, target)
        if (update == null) {
            appController.notifier.showError(messages[3])
            return
        }

        val properties = update.item.toJson()
        // If the update's JSON has a boolean flag set and the current settings lack the hash
        // stored under another key, a new object paired with source is published to service state
        // and nothing is installed.
        if (properties.get(messages[5]).optBoolean(false) &&
            !appController.settingsRepository.currentState().containsHash(properties.get(messages[1]).optString())
        ) {
            appController.serviceState.publish(FieldPair(source, createObject()))
            return
        }

        appController.analytics.reportToolActionWithDetail(messages[13], progress.digits, update.item.name, update.item.version)

        try {
            val installation = appController.installNew(update, progress)
            // The build number is read from a chain of three nested objects in source. A missing
            // key fails here, inside the try, and takes the failure path below.
            val build = BuildNumber(
                source.get(messages[2]).asObject()
                    .get(messages[14])
                    .asObject().get(messages[6]).asObject()
            )
            val settings = appController.settingsRepository.currentState()
            // The new version is applied together with the current update-enabled setting, which
            // is read after the install finishes.
            appController.updateToVersion(installation, build, settings.isUpdateEnabled())
            appController.analytics.reportToolActionWithDetail(
                messages[4],
                progress.digits,
                update.item.name,
                update.item.version,
                messages[11]
            )
        } catch (throwable: Throwable) {
            // A cancelled run is reported with a different detail and shows no error. A failed run
            // that was not cancelled also notifies the user.
            val exceptionMessage = throwable.message ?: messages[12]
            Logger.warn(throwable, exceptionMessage)
            if (!progress.isCancelled()) {
                appController.analytics.reportToolActionWithDetail(
                    messages[9],
                    progress.digits,
                    update.item.name,
                    update.item.version,
                    messages[15]
                )
                appController.notifier.showError(exceptionMessage)
                return
            }
            appController.analytics.reportToolActionWithDetail(
                messages[9],
                progress.digits,
                update.item.name,
                update.item.version,
                messages[10]
            )
        } finally {
            // Runs after success, after either failure branch and after the return above, but not
            // after the early returns before the try.
            appController.installer.refresh()
            progress.release()
        }
    }

    companion object {
        /**
         * Parts from the first unpack call come first, so the indices used above depend on the
         * order of these two calls.
         */
        private val messages: Array<String> = ArrayList<String>().also {
            unpack("", 8, 41, it)
            unpack("", 5, 13, it)
        }.toTypedArray()

        // Splits a packed literal into length-prefixed parts and decodes each.
        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            // For example, with firstLength 3 and a packed value of "abc", then a char with code
            // 2, then "de", the parts are "abc" (index 0 to 3) and then "de" (index 4 to 6), and
            // the loop stops at 6.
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
                // Parts of two or more chars pass through unchanged.
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            return chars
        }

        // Decodes an encrypted literal with a rolling XOR key.
        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt repeats every seven positions, so positions 1 and 8 use the same salt.
                val salt = when (i % 7) {
                    0 -> 90
                    1 -> 35
                    2 -> 75
                    3 -> 117
                    4 -> 13
                    5 -> 93
                    else -> 61
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // intern returns the canonical pooled instance of the decoded string.
            return String(chars).intern()
        }
    }
}
