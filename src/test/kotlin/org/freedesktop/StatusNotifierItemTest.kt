/*
 * Starts a private dbus-daemon and plays the tray's side on its own connection. A fake watcher
 * records registrations, and the test then reads the item's properties and menu layout and sends a
 * menu click and an icon activation. The test is skipped when no dbus-daemon is on PATH. The
 * daemon and its socket folder are removed whether the test passes or fails.
 */
package org.freedesktop

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** The tray icon registers with the session's watcher, shows its properties and menu, and runs the picked entry. */
class StatusNotifierItemTest {
    private val clicks = LinkedBlockingQueue<String>()

    private fun png(): ByteArray = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, 0x80FF0000.toInt()) }
        ImageIO.write(image, "png", out)
    }.toByteArray()

    @Test
    fun `the item registers and offers its menu`() {
        val daemon = System.getenv("PATH").split(File.pathSeparator).map { File(it, "dbus-daemon") }.firstOrNull { it.canExecute() }
        assumeTrue(daemon != null, "no dbus-daemon")
        val dir = Files.createTempDirectory("bus").toFile()
        val address = "unix:path=${File(dir, "socket")}"
        val bus = ProcessBuilder(daemon!!.path, "--session", "--nofork", "--print-address", "--address=$address").start()
        try {
            // The daemon prints its address once it is ready, so reading that first line waits for
            // it before anyone connects.
            bus.inputStream.bufferedReader().readLine()
            // Lets the session-bus connections made later in this JVM reach the private daemon
            // rather than the desktop's.
            System.setProperty("DBUS_SESSION_BUS_ADDRESS", address)
            // withShared(false) gives the tray a connection of its own, separate from the one the
            // item builds.
            val tray = DBusConnectionBuilder.forSessionBus().withShared(false).build()
            val registered = LinkedBlockingQueue<String>()
            // The watcher's name must be taken before the item is made, because the item's init
            // registers with the watcher at once.
            tray.requestBusName("org.kde.StatusNotifierWatcher")
            tray.exportObject("/StatusNotifierWatcher", object : IStatusNotifierItem.Watcher {
                override fun RegisterStatusNotifierItem(service: String) { registered.add(service) }
                override fun getObjectPath() = "/StatusNotifierWatcher"
            })

            val icon = IconPixmap.fromImage(16, 16, ByteArrayInputStream(png()))
            val menu = listOf(StatusNotifierItem.MenuItem("Show") { clicks.add("show") },
                StatusNotifierItem.MenuItem("Quit") { clicks.add("quit") })
            val item = StatusNotifierItem("tool", "Tool", IStatusNotifierItem.Category.ApplicationStatus, listOf(icon), menu)
            item.onActivate { x, y -> clicks.add("icon $x $y") }

            // The watcher receives the item's bus name; toString joins that name with the item
            // path.
            val service = registered.poll(5, TimeUnit.SECONDS)
            assertEquals(item.toString(), service + IStatusNotifierItem.ITEM_PATH)
            val properties = tray.getRemoteObject(service, IStatusNotifierItem.ITEM_PATH, Properties::class.java)
                .GetAll("org.kde.StatusNotifierItem")
            assertEquals("Tool", properties["Title"]!!.value)
            // Pixels are ARGB in network byte order, so the first four bytes are the top-left
            // pixel's alpha, red, green and blue.
            assertArrayEquals(byteArrayOf(0x80.toByte(), 0xFF.toByte(), 0, 0), icon.pixels.copyOf(4))

            val remoteMenu = tray.getRemoteObject(service, IStatusNotifierItem.ITEM_PATH, IStatusNotifierItem.Menu::class.java)
            val layout = remoteMenu.GetLayout(0, -1, emptyList()).layout
            // Each child is a variant holding an (ia{sv}av) struct that arrives as an array; index
            // 1 is its property map.
            val labels = layout.children.map { ((it.value as Array<*>)[1] as Map<*, *>)["label"] as Variant<*> }
            assertEquals(listOf("Show", "Quit"), labels.map { it.value })
            // Entry ids start at 1, so id 2 is Quit.
            remoteMenu.Event(2, "clicked", Variant(0), UInt32(0))
            tray.getRemoteObject(service, IStatusNotifierItem.ITEM_PATH, IStatusNotifierItem::class.java).Activate(3, 4)
            // The calls come back through the bus, so results are polled with a timeout; the
            // expected order follows the order the calls were sent.
            assertEquals(listOf("quit", "icon 3 4"), listOf(clicks.poll(5, TimeUnit.SECONDS), clicks.poll(5, TimeUnit.SECONDS)))
            tray.close()
        } finally {
            bus.destroy()
            dir.deleteRecursively()
        }
    }
}
