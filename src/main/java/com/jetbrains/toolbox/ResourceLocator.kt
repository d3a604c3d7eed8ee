/*
 * Reads a resource node's fields through its own companion key table. That table is built the same
 * way as in ChannelConfig, but with different chunk lengths, keys, masks and single-char xor.
 * expandPaths rewrites each array element by substituting placeholders, and withVariables returns
 * a new view over the same node.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * View over a resource node, together with a set of variables.
 */
class ResourceLocator(private val source: ObjectNode, val variables: Map<String, String>) {
	val name: String
		get() = source.get(strings[7]).optString("")

	val key: String
		get() = source.get(strings[5]).asObject().get(strings[2]).optString()

	fun expandPaths(path: String): List<String> {
		return source.get(strings[6]).asArray()
			.map {
				val value = it.optString()
				// The root path is resolved again for each element.
				val rootPath = AppPaths.rootDir.canonicalPath
				// The root placeholder is replaced first, then the caller's path, and each replace
				// swaps every occurrence.
				value.replace(strings[0], rootPath).replace(strings[10], path)
			}
	}

	fun withVariables(pair: Pair<String, String>): ResourceLocator {
		return ResourceLocator(source, variables + pair)
	}

	private companion object {
		/** Lookup keys, kept encoded. */
		val strings: Array<String> = decodeStrings()

		private fun decodeStrings(): Array<String> {
			val result = Array(11) { "" }
			var count = 0
			// Each blob holds chunks; every chunk after the first is preceded by its length.
			val blobs = arrayOf("", "")
			// The first blob starts with a 5-char chunk decoded with key 84. The second starts
			// with a 7-char chunk decoded with key 34.
			val firstLengths = intArrayOf(5, 7)
			val keys = intArrayOf(84, 34)
			for (index in blobs.indices) {
				val blob = blobs[index]
				var length = firstLengths[index]
				var pos = 0
				while (true) {
					result[count++] = decode(keys[index], toChars(blob.substring(pos, pos + length)))
					pos += length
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
				// A single-char chunk is xored with 0x6d before decode.
				chars[0] = (chars[0].code xor 0x6d).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 16
					1 -> 125
					2 -> 46
					3 -> 77
					4 -> 86
					5 -> 5
					else -> 109
				}
				// For key 84 at position 0 the char is xored with 84 xor 16 = 68.
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
