package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.*
import com.jetbrains.toolbox.ArgumentList
import com.jetbrains.toolbox.DataLocation
import com.jetbrains.toolbox.interop.settings.InteropBridge
import com.jetbrains.toolbox.resolveChild
import kotlin.jvm.JvmStatic
import org.tinylog.a.W8
import org.tinylog.configuration.WZ

object ToolboxEntry {
	private val strings: Array<String>

	init {
		val decoded = arrayOfNulls<String>(35)
		var count = 0
		// Unpacks the string table from two packed parts: each entry is prefixed by its length.
		var encoded = ""
		var length = encoded.length
		var chunk = 4
		var pos = -1
		var key = 8
		var secondPart = false
		while (true) {
			pos++
			decoded[count++] = decode(key, toChars(encoded.substring(pos, pos + chunk)))
			pos += chunk
			if (pos < length) {
				chunk = encoded[pos].code
				continue
			}
			if (secondPart)
				break
			encoded = ""
			length = encoded.length
			chunk = 4
			pos = -1
			key = 113
			secondPart = true
		}
		@Suppress("UNCHECKED_CAST")
		strings = decoded as Array<String>
	}

	@JvmStatic
	fun startToolbox(args: Array<String>): ToolboxPump? {
		val seeds = FileWithBackupWriter.getSeeds()
		try {
			val argumentList = ArgumentList(args)

			val propertyWithSuffix = System.getProperty(strings[30]) + strings[15]
			val logSize = strings[7]

			// Logger configuration
			WZ.a(strings[11], strings[26])
			WZ.a(strings[28], strings[3])
			WZ.a(strings[27], logSize)
			WZ.a(strings[17], propertyWithSuffix)
			WZ.a(strings[32], DataLocation.directory.resolveChild(strings[22]).absolutePath)
			WZ.a(strings[2], strings[0])
			// rollover
			try {
				val logFile = DataLocation.directory.resolveChild(strings[20])
				val backupIfNeeded = FileWithBackupWriter.backupIfNeeded(logSize, logFile.absolutePath)
				if (backupIfNeeded) {
					logFile.delete()
				}
			} catch (t: Throwable) {
				W8.i.c(t, strings[9])
			}
			if (argumentList.isDebugMode()) {
				WZ.a(strings[29], strings[21])
				WZ.a(strings[14], propertyWithSuffix)
				WZ.a(strings[13], strings[6])
			}
			W8.i.b(strings[19])
			W8.i.b(strings[31])
			W8.i.b(strings[1] + System.getProperty(strings[34]) + strings[24] +
					try {
						System.getProperty(strings[16])
					} catch (t: Throwable) { "" })
			W8.i.b(strings[4] + PlatformInfo2.dataDir.absolutePath)
			W8.i.b(strings[5])
			try {
				for (entry in System.getenv().toSortedMap()) {
					W8.i.b(entry.key + strings[25] + entry.value)
					if (seeds == null)
						break
				}
			} catch (e: Throwable) {
				W8.i.c(e)
			}
			W8.i.b(strings[23])

			val toolboxPump = try {
				InteropBridge.start(argumentList)
			} catch (e: Throwable) {
				W8.i.d(e, strings[10] + e.message)
				return null
			}
			W8.i.b(strings[12])
			return toolboxPump as ToolboxPump

		} catch (th: Throwable) {
			th.printStackTrace()
		}

		return null
	}

	private fun toChars(part: String): CharArray {
		val chars = part.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x2b).toChar()
		}
		return chars
	}

	// Reverses the per-position xor applied to a packed string.
	private fun decode(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			val mask = when (index % 7) {
				0 -> 29
				1 -> 119
				2 -> 79
				3 -> 51
				4 -> 41
				5 -> 69
				else -> 43
			}
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
