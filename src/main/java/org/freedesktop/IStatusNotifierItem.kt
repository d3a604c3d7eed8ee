package org.freedesktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * A tray icon on the session bus (the StatusNotifierItem spec), the menu it offers (the dbusmenu spec), and the
 * watcher that hands items on to the tray.
 */
@DBusInterfaceName(IStatusNotifierItem.ITEM)
interface IStatusNotifierItem : DBusInterface {
    /** The user clicked the icon at ([x], [y]). */
    fun Activate(x: Int, y: Int)

    /** What the item is about. */
    enum class Category {
        ApplicationStatus,
    }

    /** The tray's registry of items. */
    @DBusInterfaceName(IStatusNotifierItem.WATCHER)
    interface Watcher : DBusInterface {
        /** Shows the item that [service] (a bus name) exports at [ITEM_PATH]. */
        fun RegisterStatusNotifierItem(service: String)
    }

    /** The menu of an item: a root entry (id 0) whose children are the menu entries. */
    @DBusInterfaceName(IStatusNotifierItem.MENU)
    interface Menu : DBusInterface {
        /** The entries under [parentId], down to [recursionDepth] levels (-1: all), with their [propertyNames] (empty: all). */
        fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutReply<UInt32, Layout>

        /** The properties of the entries [ids] (empty: all). */
        fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<Properties>

        /** Something happened to entry [id]: [eventId] is "clicked", "hovered", "opened" or "closed". */
        fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)

        /** Entry [id] is about to show its children; true when the layout must be read again. */
        fun AboutToShow(id: Int): Boolean
    }

    /** An entry of the menu with its children, each in a variant: `(ia{sv}av)`. */
    class Layout(
        @field:Position(0) val id: Int,
        @field:Position(1) val properties: Map<String, Variant<*>>,
        @field:Position(2) val children: List<Variant<*>>
    ) : Struct()

    /** The properties of one entry: `(ia{sv})`. */
    class Properties(
        @field:Position(0) val id: Int,
        @field:Position(1) val properties: Map<String, Variant<*>>
    ) : Struct()

    /** The revision of the layout and the layout. */
    class LayoutReply<A, B>(@field:Position(0) val revision: A, @field:Position(1) val layout: B) : Tuple()

    companion object {
        /** Where an item exports itself and its menu. */
        const val ITEM_PATH = "/StatusNotifierItem"

        /** The D-Bus names of the item's, the watcher's and the menu's interfaces. */
        const val ITEM = "org.kde.StatusNotifierItem"
        const val WATCHER = "org.kde.StatusNotifierWatcher"
        const val MENU = "com.canonical.dbusmenu"
    }
}
