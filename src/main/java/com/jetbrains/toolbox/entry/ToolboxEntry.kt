/*
 * Starts the toolbox from its JVM entry point. It configures tinylog from a string table decoded
 * when the object is initialized, archives an oversized log file through FileWithBackupWriter,
 * logs startup details and hands the parsed arguments to InteropBridge. startToolbox returns the
 * resulting ToolboxPump, or null when startup fails at any step, so callers must handle a null
 * pump.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.*
import com.jetbrains.toolbox.ArgumentList
import com.jetbrains.toolbox.DataLocation
import com.jetbrains.toolbox.interop.settings.InteropBridge
import com.jetbrains.toolbox.resolveChild
import kotlin.jvm.JvmStatic
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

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
		// The table is filled from two packed parts, each decoded with its own key. When the first
		// part runs out, the reader switches to the second, resets to a four-character first part,
		// and stops once the second part is used up.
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
			Configuration.set(strings[11], strings[26])
			Configuration.set(strings[28], strings[3])
			Configuration.set(strings[27], logSize)
			Configuration.set(strings[17], propertyWithSuffix)
			Configuration.set(strings[32], DataLocation.directory.resolveChild(strings[22]).absolutePath)
			Configuration.set(strings[2], strings[0])
			// rollover
			try {
				val logFile = DataLocation.directory.resolveChild(strings[20])
				// A true result means the old file was archived. The file is deleted again here,
				// and any failure is only logged so that startup continues.
				if (FileWithBackupWriter.backupIfNeeded(logSize, logFile.absolutePath)) {
					logFile.delete()
				}
			} catch (t: Throwable) {
				Logger.info(t, strings[9])
			}
			if (argumentList.isDebugMode()) {
				Configuration.set(strings[29], strings[21])
				Configuration.set(strings[14], propertyWithSuffix)
				Configuration.set(strings[13], strings[6])
			}
			Logger.debug(strings[19])
			Logger.debug(strings[31])
			Logger.debug(strings[1] + System.getProperty(strings[34]) + strings[24] +
					try {
						System.getProperty(strings[16])
					} catch (t: Throwable) { "" })
			Logger.debug(strings[4] + PlatformInfo2.dataDir.absolutePath)
			Logger.debug(strings[5])
			try {
				for (entry in System.getenv().toSortedMap()) {
					Logger.debug(entry.key + strings[25] + entry.value)
					if (seeds == null)
						break
				}
			} catch (e: Throwable) {
				Logger.info(e)
			}
			Logger.debug(strings[23])

			val toolboxPump = try {
				InteropBridge.start(argumentList)
			} catch (e: Throwable) {
				// A failure inside InteropBridge.start is logged with its message and ends startup
				// with null.
				Logger.warn(e, strings[10] + e.message)
				return null
			}
			Logger.debug(strings[12])
			return toolboxPump

		} catch (th: Throwable) {
			// Any other failure, including argument parsing, is printed to standard error and
			// falls through to return null.
			th.printStackTrace()
		}

		return null
	}

	private fun toChars(part: String): CharArray {
		val chars = part.toCharArray()
		if (chars.size < 2) {
			// Only single-character parts get an extra xor with a fixed constant before decode
			// runs.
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
		// Results are interned, so equal table entries share one String instance.
		return String(chars).intern()
	}
}
