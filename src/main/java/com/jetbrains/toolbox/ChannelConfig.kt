/*
 * Reads typed settings from a Jackson ObjectNode, looking up each field by a key from a companion
 * table that is built once when the class loads. Every getter reads the node again on each access,
 * so nothing is cached. withVariables returns a new view over the same node with one more
 * variable, and entries passes the current variables on to each ResourceLocator.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * View over a configuration node, together with a set of variables.
 */
class ChannelConfig(private val root: ObjectNode, val variables: Map<String, String> = emptyMap()) {
	val name: String
		get() = root.get(strings[14]).optString("")

	val isAutoUpdate: Boolean
		get() = root.get(strings[3]).optBoolean(true)

	val isBeta: Boolean
		get() = root.get(strings[7]).asObject().get(strings[4]).optBoolean()

	val channelId: String
		get() = root.get(strings[17]).asObject().get(strings[0]).optString("")

	val isVerified: Boolean
		get() = root.get(strings[16]).optBoolean(true)

	val entries: List<ResourceLocator>
		get() = root.get(strings[6]).asArray().map { ResourceLocator(it.asObject(), variables) }

	fun withVariables(pair: Pair<String, String>): ChannelConfig {
		return ChannelConfig(root, variables + pair)
	}

	/**
	 * Returns null when the layout object is empty. Otherwise strings from the first array fill
	 * directoriesToCopy and strings from the second fill directoriesToCreate, with empty entries
	 * dropped.
	 */
	val productInfo: InstallLayout?
		get() {
			val layout = root.get(strings[12]).asObject()
			if (layout.isEmpty) {
				return null
			}
			val executablePaths = layout.get(strings[8])
				.asArray()
				.map { it.asObject().get(strings[11]).optString() }
				.filter { it.isNotEmpty() }
			val directoryNames = layout.get(strings[1])
				.asArray()
				.map { it.asObject().get(strings[5]).optString() }
				.filter { it.isNotEmpty() }
			return InstallLayout(
				directoriesToCopy = executablePaths,
				directoriesToCreate = directoryNames,
				additionalVmoptionsContent = layout.get(strings[10]).optString(),
				vmoptionsEnvironmentVariable = layout.get(strings[13]).optString(),
			)
		}

	private companion object {
		/** Lookup keys, kept encoded. */
		val strings: Array<String> = decodeStrings()

		/**
		 * Blob order fixes the indices the getters use: all chunks of the first blob come before
		 * those of the second. The total number of chunks must not exceed 18.
		 */
		private fun decodeStrings(): Array<String> {
			val result = Array(18) { "" }
			var count = 0
			// Each blob holds chunks; every chunk after the first is preceded by its length.
			val blobs = arrayOf("", "")
			val firstLengths = intArrayOf(7, 8)
			val keys = intArrayOf(18, 79)
			for (index in blobs.indices) {
				val blob = blobs[index]
				// The first chunk's length comes from firstLengths. Each later length is read from
				// the char just before that chunk.
				var length = firstLengths[index]
				var pos = 0
				while (true) {
					result[count++] = decode(keys[index], toChars(blob.substring(pos, pos + length)))
					pos += length
					// The loop stops once the cursor reaches the end of the blob.
					if (pos >= blob.length) {
						break
					}
					length = blob[pos].code
					pos++
				}
			}
			return result
		}

		private fun toChars(value: String): CharArray {
			val chars = value.toCharArray()
			if (chars.size < 2) {
				// A single-char chunk gets an extra xor with 0x64 before decode runs.
				chars[0] = (chars[0].code xor 0x64).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				// The mask repeats every 7 positions. For key 18 at position 0 the char is xored
				// with 18 xor 85 = 71, and position 8 uses mask 97.
				val mask = when (i % 7) {
					0 -> 85
					1 -> 97
					2 -> 89
					3 -> 19
					4 -> 76
					5 -> 46
					else -> 100
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			// Interning makes equal keys share one String instance.
			return String(chars).intern()
		}
	}
}
