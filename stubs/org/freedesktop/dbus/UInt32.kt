// Stand-in for dbus-java 2.x's `org.freedesktop.dbus.UInt32` (moved to types in dbus-java 3+): dbus-java 5.2.2's
// UInt32, so that values pass through its marshalling.
package org.freedesktop.dbus

typealias UInt32 = org.freedesktop.dbus.types.UInt32
