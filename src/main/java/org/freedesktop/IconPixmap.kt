package org.freedesktop

import java.awt.image.BufferedImage
import java.io.InputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/**
 * An icon as a tray item hands it over: its size and its pixels as ARGB32 in network byte order (`(iiay)`).
 */
class IconPixmap(
    @field:Position(0) val width: Int,
    @field:Position(1) val height: Int,
    @field:Position(2) val pixels: ByteArray
) : Struct() {
    companion object {
        /** The image that [stream] holds (PNG or any format ImageIO reads), drawn at [width] × [height]. */
        fun fromImage(width: Int, height: Int, stream: InputStream?): IconPixmap {
            val source = checkNotNull(requireNotNull(stream).use { ImageIO.read(it) })
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            image.createGraphics().apply { drawImage(source, 0, 0, width, height, null) }.dispose()
            val pixels = ByteBuffer.allocate(width * height * 4)
            pixels.asIntBuffer().put(image.getRGB(0, 0, width, height, null, 0, width))
            return IconPixmap(width, height, pixels.array())
        }
    }
}
