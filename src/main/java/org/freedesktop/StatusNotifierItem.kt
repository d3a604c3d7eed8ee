package org.freedesktop

import java.util.concurrent.atomic.AtomicInteger
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.errors.UnknownProperty
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * A tray icon with a menu, shown through the desktop's StatusNotifierWatcher on the session bus.
 *
 * Making one exports it (with its menu) under a bus name of its own and registers it with the watcher; it fails where
 * the session has no watcher.
 *
 * @param id a name of the application, for the tray
 * @param title the name that the tray shows
 * @param icons the icon in several sizes
 * @param items the entries of the menu, in order
 */
class StatusNotifierItem(
    private val id: String,
    private val title: String,
    private val category: IStatusNotifierItem.Category,
    private val icons: List<IconPixmap>,
    private val items: List<MenuItem>
) : IStatusNotifierItem, IStatusNotifierItem.Menu, Properties {

    /** An entry of the menu: [listener] runs when the user picks it. */
    class MenuItem(val label: String, val listener: () -> Unit)

    @Volatile
    private var activationListener: (Int, Int) -> Unit = { _, _ -> }

    private val busName = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-${counter.incrementAndGet()}"

    private val connection: DBusConnection = DBusConnectionBuilder.forSessionBus().build()

    init {
        connection.requestBusName(busName)
        connection.exportObject(IStatusNotifierItem.ITEM_PATH, this)
        connection
            .getRemoteObject(IStatusNotifierItem.WATCHER, "/StatusNotifierWatcher", IStatusNotifierItem.Watcher::class.java)
            .RegisterStatusNotifierItem(busName)
    }

    /** Sets what runs when the user clicks the icon; it is given the position of the click on the screen. */
    fun onActivate(listener: (Int, Int) -> Unit) {
        activationListener = listener
    }

    override fun Activate(x: Int, y: Int) = activationListener(x, y)

    override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>) =
        IStatusNotifierItem.LayoutReply(UInt32(1), if (parentId == 0) rootLayout(recursionDepth) else entryLayout(parentId))

    override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>) =
        (ids.ifEmpty { items.indices.map { it + 1 } }).filter { it in 1..items.size }
            .map { IStatusNotifierItem.Properties(it, entryProperties(it)) }

    override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
        if (eventId == "clicked" && id in 1..items.size) items[id - 1].listener()
    }

    override fun AboutToShow(id: Int) = false

    override fun <A : Any?> Get(interfaceName: String, propertyName: String): A {
        @Suppress("UNCHECKED_CAST")
        return (GetAll(interfaceName)[propertyName] ?: throw UnknownProperty(propertyName)) as A
    }

    override fun <A : Any?> Set(interfaceName: String, propertyName: String, value: A) = throw UnknownProperty(propertyName)

    override fun GetAll(interfaceName: String): Map<String, Variant<*>> = when (interfaceName) {
        IStatusNotifierItem.ITEM -> mapOf(
            "Category" to Variant(category.name),
            "Id" to Variant(id),
            "Title" to Variant(title),
            "Status" to Variant("Active"),
            "IconPixmap" to Variant(icons, "a(iiay)"),
            "ItemIsMenu" to Variant(false),
            "Menu" to Variant(DBusPath(IStatusNotifierItem.ITEM_PATH))
        )
        IStatusNotifierItem.MENU -> mapOf("Version" to Variant(UInt32(3)), "Status" to Variant("normal"))
        else -> emptyMap()
    }

    override fun getObjectPath() = IStatusNotifierItem.ITEM_PATH

    override fun toString() = "$busName${IStatusNotifierItem.ITEM_PATH}"

    private fun rootLayout(depth: Int) = IStatusNotifierItem.Layout(
        0,
        mapOf("children-display" to Variant("submenu")),
        if (depth == 0) emptyList() else items.indices.map { Variant(entryLayout(it + 1), "(ia{sv}av)") }
    )

    private fun entryLayout(id: Int) = IStatusNotifierItem.Layout(id, entryProperties(id), emptyList())

    private fun entryProperties(id: Int): Map<String, Variant<*>> = mapOf("label" to Variant(items[id - 1].label))

    private companion object {
        val counter = AtomicInteger()
    }
}
