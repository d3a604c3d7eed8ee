// Stand-in for dbus-java 2.x's `org.freedesktop.dbus.Variant` (moved to types in dbus-java 3+): dbus-java 5.2.2's
// Variant, so that values pass through its marshalling.
package org.freedesktop.dbus

typealias Variant<T> = org.freedesktop.dbus.types.Variant<T>
