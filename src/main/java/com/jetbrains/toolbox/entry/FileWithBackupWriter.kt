/*
 * Wraps tinylog's FileWriter so that, before the delegate opens its log file, a file the size
 * policy would not continue is packed into a single-entry zip beside it and then deleted. The
 * companion object builds a small string table when the class loads, and backupIfNeeded takes the
 * backup file's suffix from that table. All Writer calls pass straight through to the delegate.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.StateFlag
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

/**
 * The properties map is the writer's tinylog configuration: "file" names the log file, and "size"
 * goes to SizePolicy, with an empty string as the default.
 */
class FileWithBackupWriter(properties: Map<String, String>) : Writer {

	private val writer: FileWriter = run {
		try {
			val size = properties.getOrDefault("size", "")
			val filename = properties["file"]
			// This runs before FileWriter is built, so the old file is archived and removed before
			// the delegate opens it. A missing "file" key throws here and ends up in the catch.
			backupIfNeeded(size, filename!!)
		} catch (t: Throwable) {
			// a failed backup must not keep the writer from being created
		}
		FileWriter(properties)
	}

	override fun getRequiredLogEntryValues(): Collection<LogEntryValue> {
		return writer.requiredLogEntryValues
	}

	override fun write(logEntry: LogEntry) {
		writer.write(logEntry)
	}

	override fun flush() {
		writer.flush()
	}

	override fun close() {
		writer.close()
	}

	companion object {
		private var seeds: IntArray? = null
		private val strings: Array<String>

		init {
			val decoded = arrayOfNulls<String>(3)
			val seedArray = IntArray(4)
			var count = 0
			setSeeds(seedArray)
			// Unpacks the string table: each part is prefixed by its length.
			val encoded = ""
			val length = encoded.length
			// Reading starts with a fixed four-character part. After each part, the character that
			// follows gives the next part's length as its char code, and pos++ skips that length
			// character. So a part read from 0 to 3 puts the next length at index 4 and that
			// part's text from index 5.
			var chunk = 4
			var pos = -1
			while (true) {
				pos++
				decoded[count++] = decode(23, toChars(encoded.substring(pos, pos + chunk)))
				pos += chunk
				if (pos >= length)
					break
				chunk = encoded[pos].code
			}
			@Suppress("UNCHECKED_CAST")
			strings = decoded as Array<String>
		}

		fun setSeeds(seeds: IntArray?) {
			this.seeds = seeds
		}

		fun getSeeds(): IntArray? {
			return seeds
		}

		fun backupIfNeeded(size: String, filename: String): Boolean {
			val seedsAtStart = getSeeds()
			// The file is archived only when the size policy will not keep appending to it. The
			// returned flag tells callers that a rollover took place.
			val rolledOver = !SizePolicy(size).continueExistingFile(filename)
			if (rolledOver) {
				val file = File(filename)
				val backup = File(filename + strings[1])
				if (backup.exists())
					backup.delete()
				FileOutputStream(backup).use {
					ZipOutputStream(it).use {
						it.putNextEntry(ZipEntry(file.name))
						// The whole log file is read into memory and written as one entry named
						// after the file.
						it.write(file.readBytes())
						it.closeEntry()
					}
				}
				file.delete()
			}
			if (seedsAtStart == null) {
				StateFlag.update(StateFlag.value())
			}
			return rolledOver
		}

		private fun toChars(part: String): CharArray {
			val chars = part.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x7d).toChar()
			}
			return chars
		}

		// Reverses the per-position xor applied to a packed string.
		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				// The mask depends on the position modulo 7, so index 9 uses the same mask as
				// index 2.
				val mask = when (index % 7) {
					0 -> 8
					1 -> 35
					2 -> 88
					3 -> 50
					4 -> 41
					5 -> 91
					else -> 125
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}

}
