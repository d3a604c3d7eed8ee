package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ToolboxAppInstaller(baseDir: String, config: ValueStore) :
	ToolboxActionBaseWithFiles(config) {
	/**
	 * Directory the generated files are written to
	 */
	private val baseDir: String

	/**
	 * The name of this action
	 *
	 * @return the action name
	 */
	override val name: String
		get() = strings2[10]

	init {
		this.baseDir = baseDir
		val file = File(this.baseDir)
		if (!file.exists()) {
			try {
				file.mkdir()
			} catch (th: Throwable) {
				Logger.info(th)
			}
		}
	}

	override fun install(
		context: Context
	) {
		installPackage(context)
	}

	override fun installFrom(
		context: Context,
		from: Context
	) {
		installPackage(context)
	}

	/**
	 * Installation preparation where needed
	 *
	 * @param context the context to operate on
	 */
	override fun prepare(
		context: Context
	) {
	}

	/**
	 * Removes the file written for the given context.
	 *
	 * @param context the context to operate on
	 */
	override fun uninstall(
		context: Context
	) {
		val executable = context.app().settings.fromVersion
		if (executable.isEmpty()) {
			return
		}
		val path = loadText(context)
		val file = File(path)
		if (file.exists()) {
			if (!file.delete()) {
				fail(strings2[23] + path + '.')
			}
			refresh()
		}
	}

	/**
	 * Rewrites the files for the given context.
	 *
	 * @param context the context to operate on
	 */
	override fun update(
		context: Context
	) {
		installPackage(context)
	}

	/**
	 * Build the path to the file stored for the given context.
	 *
	 * @param context the context to operate on
	 * @param displayName the display name
	 * @return the absolute path inside the base directory.
	 */
	override fun buildPath(
		context: Context,
		displayName: String
	): String {
		val suffix: String = if (context.tag == strings2[24]) {
			""
		} else if (context.tag.startsWith(strings2[2])) {
			context.tag.drop(2)
		} else {
			context.tag
		}
		var prefix = displayName
		context.app().icon?.owner?.let { prefix = it }
		return File(
			baseDir,
			prefix + suffix + strings2[18]
		).absolutePath
	}

	private fun checkExistingFiles(
		path: String,
		iconName: String
	) {
		ConfigFileScanner.DEFAULT.scan(action = ExistingFileWarner(path, iconName))
	}

	/**
	 * Apply current app configuration.
	 *
	 * @param context Context to operate on
	 */
	private fun installPackage(
		context: Context
	) {
		val product: ProductInfo = context.app()
		val executable = product.settings.fromVersion
		if (executable.isEmpty()) {
			return
		}
		val entryPath = saveText(context)
		val staleFile = File(context.installPath, strings2[14])
		if (staleFile.exists()) {
			staleFile.delete()
		}
		val iconFile = File(context.app().icon?.dataDir, strings2[11])
		val iconBytes = readDecodedIfDifferent(product, iconFile)
		iconBytes?.let { iconFile.writeBytes(it) }
		val executableFile = File(context.installPath).resolveInside(
			executable
		)
		var displayName = getInstalledVersion(context)
		if (displayName.isEmpty()) {
			displayName = context.app().displayName
			if (context.tag != strings2[27]) {
				displayName = displayName + " " + product.version
			}
		}
		val iconName: String = product.icon?.owner ?: strings2[16]
		checkExistingFiles(entryPath, iconName)
		val properties = mutableMapOf(
			strings2[12] to displayName,
			strings2[21] to iconFile.absolutePath,
			strings2[1] to iconName,
			strings2[7] to product.description,
			strings2[15] to "\"" + executableFile.absolutePath + strings2[5],
			strings2[0] to strings2[6],
			strings2[26] to strings2[25],
			strings2[28] to strings2[17],
			strings2[29] to strings2[3]
		)
		properties.putAll(product.entries)
		writeProperties(entryPath, properties)
	}

	companion object {
		private val strings2: Array<String> = decodeStrings()

		private val configFiles = ConfigFileManager.instance

		fun writeProperties(path: String, props: Map<String, String>, newProps: Map<String, String> = emptyMap()) =
			configFiles.writeProperties(path, props, newProps)

		fun getSettingsPath(): String = configFiles.getInstallFilePath()

		fun refresh() = configFiles.refresh()

		private fun readDecodedIfDifferent(app: App, file: File) = configFiles.readDecodedIfDifferent(app, file)

		// Decodes the obfuscated string table
		private fun decodeStrings(): Array<String> {
			val result = ArrayList<String>(30)
			decodeBlock("", 7, 11, result)
			decodeBlock("", 10, 33, result)
			return result.toTypedArray()
		}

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
				chars[0] = (chars[0].code xor 0x67).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 47
					1 -> 95
					2 -> 79
					3 -> 80
					4 -> 86
					5 -> 96
					else -> 103
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
