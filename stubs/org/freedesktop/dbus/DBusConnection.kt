// Stand-in for dbus-java 2.x's `org.freedesktop.dbus.DBusConnection` (moved to connections.impl in dbus-java 3+):
// the legacy calls over a dbus-java 5.2.2 connection, which does the work.
package org.freedesktop.dbus

import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.connections.impl.DBusConnection as Connection

class DBusConnection private constructor(private val connection: Connection) {
    /** Sends [signal] on this bus. */
    fun sendSignal(signal: DBusSignal) = connection.sendMessage(signal)

    /** A proxy for the object at [objectPath] of [busName], called through [type]. */
    fun <I : DBusInterface> getRemoteObject(busName: String, objectPath: String, type: Class<I>): I =
        connection.getRemoteObject(busName, objectPath, type)

    companion object {
        val SESSION = Connection.DBusBusType.SESSION

        /** The shared connection to the bus of [type]. */
        fun getConnection(type: Connection.DBusBusType) = DBusConnection(DBusConnectionBuilder.forType(type).build())
    }
}
