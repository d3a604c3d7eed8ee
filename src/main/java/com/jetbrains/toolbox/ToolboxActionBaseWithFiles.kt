/*
 * Saves the path that buildPath produces for a context into a small state file inside the install
 * directory, so that loadText can read it back later. saveText writes that path, and loadText
 * reads it back once and then deletes the file. cleanUp removes both the state file and the
 * context's marker file. Subclasses supply buildPath and the install, update, uninstall and
 * prepare steps. markStarted forwards to reset.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import java.io.File

abstract class ToolboxActionBaseWithFiles(private val config: ValueStore) : ToolboxActionBase(), StartupMonitor {
	protected open fun getDisplayName(context: Context): String {
		return context.app().displayName
	}

	protected fun getInstalledVersion(context: Context): String {
		// Looks up a node in the config stored for this context; a missing node yields an empty
		// string, so callers must treat an empty result as not set.
		val node: JsonNode? = getByPath(config.readFrom(context) as JsonNode)
		return node?.asText() ?: ""
	}

	protected fun saveText(context: Context): String {
		val path: String = buildPath(context, getDisplayName(context))
		getStateFile(File(context.installPath)).writeText(path)
		return path
	}

	protected fun loadText(context: Context): String {
		val file: File = getStateFile(File(context.installPath))
		// The stored path is used only if the file exists and is under 1024 bytes; otherwise the
		// path is rebuilt from the current display name.
		val text: String = if (file.exists() && file.length() < 1024) {
			file.readText()
		} else {
			buildPath(context, getDisplayName(context))
		}
		// The state file is deleted in either case, so each saved path is read back at most once.
		file.delete()
		return text
	}

	override fun cleanUp(
		file: File
	) {
		getStateFile(file).delete()
		val markerFile: File = Context.markerFile(file)
		if (markerFile.exists()) {
			markerFile.delete()
		}
	}

	open fun reset() {}

	/**
	 * Starting the monitor calls the overridable reset, which does nothing by default.
	 */
	override fun markStarted() = reset()

	protected abstract fun buildPath(context: Context, displayName: String): String

	abstract override fun install(
		context: Context
	)

	abstract override fun installFrom(
		context: Context,
		from: Context
	)

	abstract override fun uninstall(
		context: Context
	)

	abstract override fun update(
		context: Context
	)

	abstract override fun prepare(
		context: Context
	)

	private fun getStateFile(
		file: File
	): File {
		return File(file, strings[5])
	}

	companion object {
		private val strings: Array<String> = decodeStrings()

		// Decodes the obfuscated string table
		private fun decodeStrings(): Array<String> {
			val result = ArrayList<String>(6)
			decodeBlock("", 15, 29, result)
			decodeBlock("", 4, 64, result)
			return result.toTypedArray()
		}

		/**
		 * Splits blob into chunks: the first has length firstLength, and each later chunk is
		 * preceded by one character whose code gives its length.
		 */
		private fun decodeBlock(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
			var start = 0
			var length = firstLength
			while (true) {
				into.add(decode(key, prepare(blob.substring(start, start + length))))
				start += length
				if (start >= blob.length) {
					return
				}
				length = blob[start].code
				start++
			}
		}

		private fun prepare(chunk: String): CharArray {
			val chars = chunk.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x69).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 26
					1 -> 33
					2 -> 101
					3 -> 96
					4 -> 50
					5 -> 78
					else -> 105
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
