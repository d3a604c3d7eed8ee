// Stand-in for dbus-java 2.x's `org.freedesktop.dbus.DBusSignal` with its public constructor (dbus-java 3+ moved the
// class to messages and made the constructor protected). dbus-java 5.2.2 builds and marshals the signal.
package org.freedesktop.dbus

import org.freedesktop.dbus.messages.constants.Endian

/** Signal [member] of interface [iface] from [path], its arguments [args] of D-Bus signature [sig]. */
class DBusSignal(source: String?, path: String, iface: String, member: String, sig: String, vararg args: Any) :
    org.freedesktop.dbus.messages.DBusSignal(Endian.BIG, source, path, iface, member, sig, *args)
