/*
 * Builds a fresh copy of an installation in an output directory and applies plugin archives to it.
 * install rejects an output directory equal to the installation path, then prepareTarget empties
 * the output, copies the installation into it and runs each action's cleanUp on the copy. Each
 * plugin and archive pair is then installed in list order. For each one, installComponent verifies
 * the patch, resolves a target file, fills the resolved paths into the plugin's command and runs
 * it while stdout and stderr are scanned for configured error lines. It then checks the plugin's
 * declared files, and every failure is reported through fail with the cause's message appended.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import org.tinylog.kotlin.Logger

class ComponentInstaller(private val installation: Context, private val archives: List<Pair<Plugin, File>>, private val outputDir: File, private val actions: List<ToolboxActionBase>) {
	fun install() {

		Logger.trace(STRINGS[0] + installation + STRINGS[30])
		val source = File(installation.installPath)
		// prepareTarget deletes the target recursively before copying, so an equal path would
		// delete the installation itself.
		if (source == outputDir) {
			fail(STRINGS[42])
		}
		prepareTarget(source, outputDir)
		Logger.trace(STRINGS[35] + archives + STRINGS[21] + outputDir)
		for ((plugin, outputFile) in archives) {
			installComponent(plugin, outputFile)
		}
	}

	private fun prepareTarget(source: File, target: File) {
		val errorMessage = STRINGS[32]
		try {
			// Deleting first means files left from an earlier run cannot survive into the new
			// copy.
			target.deleteRecursively()
		} catch (e: Throwable) {
			fail("$errorMessage${STRINGS[24]}${e.message}", e)
		}
		source.copyRecursively(target)
		for (action in actions) {
			action.cleanUp(target)
		}
	}

	private fun installComponent(plugin: Plugin, archive: File) {
		Logger.trace(STRINGS[14] + plugin)
		val errorMessage = STRINGS[16]
		try {
			PatchInstaller.checker.verifyPatch(plugin)
		} catch (e: Throwable) {
			fail("$errorMessage${STRINGS[23]}${e.message}", e)
		}
		// For example, installPath /opt/app and installDir /opt/app/lib give "lib", so the unpack
		// target becomes outputDir/lib.
		val relativePath = installation.installDir.toRelativeString(File(installation.installPath))
		Logger.trace(STRINGS[11] + relativePath)
		val unpackTarget = File(outputDir, relativePath)

		Logger.trace(STRINGS[6] + unpackTarget)

		// Wrapping the try in let lets the catch branch's fail stand in for the File result.
		val targetFile = let {
			val errorMessage = STRINGS[36] + installation
			try {
				PatchInstaller.checker.resolveTargetFile(installation, installation.installDir)
			} catch (e: Throwable) {
				fail("$errorMessage${STRINGS[23]}${e.message}", e)
			}
		}
		// Canonical paths are substituted so the command receives absolute paths with no relative
		// segments.
		val archivePath = archive.canonicalPath
		val unpackPath = unpackTarget.canonicalPath
		val targetPath = targetFile.canonicalPath
		// Substitute the placeholders in each command argument with the resolved paths
		val command = plugin.json.get(STRINGS[19]).asArray().map { it.optString() }
			.map { it.replace(STRINGS[20], targetPath).replace(STRINGS[28], archivePath).replace(STRINGS[1], unpackPath) }

		if (command.isEmpty()) {
			Logger.info(STRINGS[12])
			fail(STRINGS[34])
		}

		var binary = File(command.first())
		val args = command.drop(1)

		// A first argument that is not an existing file is looked up on the search path, and a
		// failed lookup throws at the non-null assertion.
		if (!binary.isFile) {
			binary = AppPaths.findOnPath(command.first())!!
		}

		// Either stream filter sets this flag, and it is checked only after the process has
		// finished, so output is never cut short.
		var error = false
		val runErrorMessage = STRINGS[3] + plugin
		try {
			// The working directory is the directory that holds the binary.
			ProcessTools.executeWithCallbacks(binary, args, binary.parentFile, createOutputFilter(plugin, StreamType.STDOUT) { error = true }, createOutputFilter(plugin, StreamType.STDERR) { error = true })
		} catch (e: Throwable) {
			fail("$runErrorMessage${STRINGS[23]}${e.message}", e)
		}
		Logger.trace(STRINGS[41] + plugin + STRINGS[38])
		if (error) {
			fail(STRINGS[2])
		}

		verifyFiles(plugin, unpackTarget)
	}

	private fun getDescriptor(plugin: Plugin): ObjectNode {
		return plugin.json.get(STRINGS[8]).asObject()
	}

	private fun getOutputLines(plugin: Plugin, streamType: StreamType): List<String> {
		val outputs = getDescriptor(plugin).get(STRINGS[25]).asObject()
		val lines = when (streamType) {
			StreamType.STDERR -> outputs.get(STRINGS[4]).asArray()
			StreamType.STDOUT -> outputs.get(STRINGS[37]).asArray()
		}

		return lines.map { it.optString() }
	}

	private fun createOutputFilter(plugin: Plugin, streamType: StreamType, onMatch: () -> Unit): Function1<String, Unit> {
		val lines = getOutputLines(plugin, streamType)

		// With no configured lines there is nothing to match, so no regex is built.
		if (lines.isEmpty())
			return NonNullParamCheck

		var pattern = ""

		lines.forEach {
			if (pattern.isNotEmpty())
				pattern += ""
			// Each configured line becomes its own group, matched case-insensitively below.
			pattern += "($it)"
		}

		Logger.trace(STRINGS[26] + streamType + ' ' + pattern)

		val regexp = Regex(pattern, RegexOption.IGNORE_CASE)

		return LogNonBlankMessage(regexp, onMatch)
	}

	/**
	 * Entries with an empty path are dropped, so they are never checked.
	 */
	private fun getFileEntries(plugin: Plugin): List<Pair<String, ObjectNode>> {
		return getDescriptor(plugin).get(STRINGS[22]).asArray().map {
			val entry = it.asObject()
			entry.get(STRINGS[39]).optString() to entry
		}.filter { (path, _) ->
			path.isNotEmpty()
		}
	}

	/**
	 * Every entry is checked and each problem logged before one failure is raised, so all faulty
	 * files appear in the log. A missing file is still passed to the verifier.
	 */
	private fun verifyFiles(plugin: Plugin, target: File) {
		var failed = false
		for ((path, fileEntry) in getFileEntries(plugin)) {
			val file = File(target, path)

			if (!file.isFile) {
				Logger.info(STRINGS[5] + file.absolutePath + STRINGS[27])

				failed = true
			}
			try {
				ResourceVerifier.verifyFileDescriptor(fileEntry, file)
			} catch (e: Throwable) {
				Logger.info(e, STRINGS[10] + file.absolutePath + STRINGS[18] + e.message)

				failed = true
			}
		}

		if (failed) {
			fail(STRINGS[13])
		}
	}

	companion object {
		// Encoded string table, decoded once when the class is loaded
		private val STRINGS: Array<String>

		init {
			val table = arrayOfNulls<String>(43)
			var count = 0
			var blob = ""
			var length = blob.length
			var chunk = 6
			var pos = -1
			var key = 85
			var secondBlob = false
			// After each chunk, the character that follows it gives the next chunk's length. When
			// the first blob is used up, the second is read with another key, then the loop stops.
			while (true) {
				pos++
				table[count++] = decode(key, unmask(blob.substring(pos, pos + chunk)))
				pos += chunk
				if (pos < length) {
					chunk = blob[pos].code
					continue
				}
				if (secondBlob) break
				blob = ""
				length = blob.length
				chunk = 6
				pos = -1
				key = 126
				secondBlob = true
			}
			@Suppress("UNCHECKED_CAST")
			STRINGS = table as Array<String>
		}

		private fun unmask(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x5b).toChar()
			}
			return chars
		}

		/**
		 * Each character is XORed with the key combined with a mask that repeats every seven
		 * positions, and the result is interned.
		 */
		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 32
					1 -> 19
					2 -> 79
					3 -> 39
					4 -> 24
					5 -> 77
					else -> 91
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
