package com.jetbrains.toolbox

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * The desktop's notification service on the session bus, as far as [DBusNotifier] calls it.
 */
@DBusInterfaceName("org.freedesktop.Notifications")
interface INotifications : DBusInterface {
    /**
     * Shows a notification, in place of [replacesId] unless that is 0, for [expireTimeout] ms.
     *
     * @return the id of the notification
     */
    fun Notify(
        appName: String,
        replacesId: UInt32,
        appIcon: String,
        summary: String,
        body: String,
        actions: List<String>,
        hints: Map<String, @JvmSuppressWildcards Variant<*>>,
        expireTimeout: Int
    ): UInt32
}
