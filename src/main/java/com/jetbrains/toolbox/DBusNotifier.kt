/*
 * Sends desktop notifications and progress or value signals over the D-Bus session bus, and logs
 * any failure instead of throwing it. showInfo and showError go through sendNotification, which
 * calls Notify on a remote INotifications object. The id that Notify returns is kept and passed
 * back as the second argument of the next Notify call. sendValue and reportProgress build
 * name/value pairs that sendSignal puts in a map inside a DBusSignal. Each send opens a connection
 * with getSessionBus, and all string constants come from the companion table decoded at class
 * load.
 */
package com.jetbrains.toolbox

import java.util.HashMap
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

/**
 * A GNOME / FreeDesktop desktop-environment notifications API agent
 */
internal class DBusNotifier : Notifier {
    override fun showInfo(message: String) = sendNotification(Notifier.title, NotificationIcon.DIALOG_INFO.iconName, message)

    override fun showError(message: String) = sendNotification(Notifier.title, strings[11], message)

    override fun sendValue(value: Long) = sendSignal(strings[10] to (value > 0), strings[1] to value)

    override fun reportProgress(event: LogEvent) {
        val total = event.total
        val progress = event.progress
        val status = event.state
        // Progress counts only when total is positive and progress does not pass it, so a total of
        // 0 never reaches the division below.
        val showProgress = total > 0 && progress <= total

        // This flag is true only when progress is shown and the state is NORMAL; otherwise the
        // signal carries just this false flag.
        var properties = arrayOf<Pair<String, Any>>(strings[15] to (showProgress && status == InstallState.NORMAL))
        if (showProgress) {
            // The fraction of work done, for example progress 30 of total 120 gives 0.25.
            properties += strings[4] to progress.toDouble() / total
        }

        sendSignal(*properties)
    }

    private fun sendSignal(vararg properties: Pair<String, Any>) {
        val failureMessage = strings[18]
        try {
            val sessionBus = getSessionBus()
            // The properties are copied into a HashMap, which becomes the signal's last argument.
            val message = DBusSignal(null, "", strings[14], strings[12], strings[0],
                    strings[8],
                    HashMap<String, Any>().apply { putAll(properties) }
            )

            sessionBus.sendMessage(message)
        } catch (t: Throwable) {
            // Any Throwable is caught, including a missing session bus, so callers never see an
            // exception from a signal.
            Logger.warn(t, "$failureMessage${t.message}")
        }
    }

    private fun getSessionBus() = DBusConnectionBuilder.forSessionBus().build()

    private fun sendNotification(title: String, icon: String, body: String) {
        val failureMessage = strings[7]
        try {
            val remote = getSessionBus().getRemoteObject(strings[9], strings[6], INotifications::class.java) as INotifications

            // Storing the returned id links each notification to the one before it.
            lastNotificationId = remote.Notify(title, lastNotificationId, icon, title, body, emptyList(), mapOf(strings[5] to Variant(strings[16])), TIMEOUT_IN_MS)
        } catch (t: Throwable) {
            Logger.warn(t, "$failureMessage${t.message}")
        }
    }

    /**
     * Starts at zero for the first notification.
     */
    private var lastNotificationId = UInt32(0L)

    @Suppress("KDocMissingDocumentation")
    companion object {
        private const val TIMEOUT_IN_MS = 5000

        // Stored encoded, decoded when the class is loaded
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(19)
            val next = decodeBlock(decoded, 0, "", 6, 126)
            decodeBlock(decoded, next, "", 7, 60)
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        /** Decodes consecutive chunks of [blob], each followed by the length of the next one. */
        private fun decodeBlock(target: Array<String?>, offset: Int, blob: String, firstLength: Int, key: Int): Int {
            var index = offset
            var length = firstLength
            var position = 0
            while (true) {
                // Each chunk is decoded, then the character after it gives the length of the next
                // chunk; the returned index lets a second block continue filling the same array.
                target[index++] = decode(key, toChars(blob.substring(position, position + length)))
                position += length
                if (position >= blob.length) return index
                length = blob[position].toInt()
                position++
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra xor with 0x28 before the common decoding.
                chars[0] = (chars[0].toInt() xor 0x28).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 26
                    1 -> 8
                    2 -> 90
                    3 -> 2
                    4 -> 29
                    5 -> 64
                    else -> 40
                }
                // Each character is xored with key xor a mask that repeats every 7 positions; with
                // key 126 at index 0 the mask 26 gives 100.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
