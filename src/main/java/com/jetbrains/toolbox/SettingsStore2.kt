package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * Settings held as a JSON object tree.
 */
class SettingsStore2() {

    var root: ObjectNode = buildObject()

    constructor(root: ObjectNode) : this() {
        this.root = root
    }

    companion object {
        // Decoded string pool
        private val strings: Array<String> = buildPool()

        // Keys of the members that the string pool has no entry for.
        private const val ACCOUNTS = "accounts"
        private const val SELECTED_ID = "selectedId"
        private const val USE_CUSTOM_DIRECTORY = "enabled"
        private const val UPDATE_REQUEST = "updateRequest"
        private const val EXTENSIONS = "extensions"

        /**
         * The custom directory section of new settings: whether the directory is used, and the [path] of older
         * settings, when they had one.
         */
        fun customDirectorySection(enabled: Boolean, path: JsonNode?): ObjectNode = buildObject().also { section ->
            section.put(USE_CUSTOM_DIRECTORY, enabled)
            if (path != null) {
                section.set<JsonNode>(strings[31], path)
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun buildPool(): Array<String> {
            val pool = arrayOfNulls<String>(104)
            var index = 0
            var source = ""
            var length = "".length
            var chunk = '*'.code
            var pos = -1
            outer@ while (true) {
                var key = 54
                pos++
                var part = source.substring(pos, pos + chunk)
                var stage = -1
                while (true) {
                    val decoded = decode(key, toChars(part))
                    if (stage == 0) {
                        pool[index++] = decoded
                        pos += chunk
                        if (pos >= length) {
                            return pool as Array<String>
                        }
                        chunk = source[pos].code
                    } else {
                        pool[index++] = decoded
                        pos += chunk
                        if (pos < length) {
                            chunk = source[pos].code
                            continue@outer
                        }
                        // Second encoded block
                        source = ""
                        length = "".length
                        chunk = 'G'.code
                        pos = -1
                    }
                    key = 8
                    pos++
                    part = source.substring(pos, pos + chunk)
                    stage = 0
                }
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 36
                    1 -> 3
                    2 -> 65
                    3 -> 95
                    4 -> 79
                    5 -> 83
                    else -> 13
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Returns the full settings JSON as a string.
     */
    override fun toString(): String = root.toString()

    /**
     * Reads the timeout (default 10000) and the update-enabled flag, logs both
     * and returns them as a [ServerConfig].
     */
    fun getServerConfig(): ServerConfig {
        val timeoutInt = root.get(strings[44]).asObject().get(strings[6]).asObject().get(strings[2]).asObject()
            .get(strings[39]).optInt(10000)

        val enabled = isUpdateEnabled()

        Logger.debug(strings[70] + timeoutInt + strings[66] + enabled)

        return ServerConfig(enabled, timeoutInt)
    }

    /**
     * Returns the stored text value, or an empty string when absent.
     */
    fun getChannel(): String {
        val section = root.get(strings[69]).asObject()
        return section.get(strings[86])?.textValue() ?: ""
    }

    /**
     * Reads a boolean flag; defaults to false when absent.
     */
    fun isDebugMode(): Boolean {
        val section = root.get(strings[45]).asObject()
        return section.get(strings[41])?.booleanValue() ?: false
    }

    /**
     * Returns the stored locale text, or an empty string when absent.
     */
    fun getLocale(): String {
        val outer = root.get(strings[22]).asObject()
        val inner = outer.get(strings[59]).asObject()
        return inner.get(strings[17])?.textValue() ?: ""
    }

    /**
     * Returns the stored download directory, or an empty string when absent.
     */
    fun getDownloadDir(): String {
        val section = root.get(strings[45]).asObject()
        return section.get(strings[96])?.textValue() ?: ""
    }

    /**
     * Reads the retry count, accepting either a number or a numeric string; defaults to 0.
     */
    fun getRetryCount(): Int {
        val section = root.get(strings[45]).asObject()
        val retryNode = section.get(strings[46]) ?: return 0
        val value = if (retryNode.isNumber) {
            retryNode.intValue()
        } else {
            retryNode.textValue()?.toIntOrNull()
        }
        return value ?: 0
    }

    /**
     * Reads the single-instance flag; defaults to true.
     */
    fun isSingleInstance(): Boolean = root.get(strings[91]).optBoolean(true)

    /**
     * Returns the stored build number, or an empty string when absent.
     */
    fun getBuildNumber(): String {
        val section = root.get(strings[11]).asObject()
        return section.get(strings[55])?.textValue() ?: ""
    }

    /**
     * Reads the feature flag; falls back to the platform default when absent.
     */
    fun isFeatureEnabled(): Boolean {
        val featuresValue = root.get(strings[15]).asObject().get(strings[37])
        return if (featuresValue != null) featuresValue.optBoolean() else PlatformInfo2.isLinux
    }

    /**
     * Returns the stored channel name, or the built-in default when absent.
     */
    fun getChannelName(): String {
        val section = root.get(strings[11]).asObject()
        val entry = section.get(strings[35])
        return entry?.textValue() ?: strings[87]
    }

    /**
     * Reads the auto-start flag; defaults to false.
     */
    fun isAutoStart(): Boolean {
        val section = root.get(strings[3]).asObject()
        val flag = section.get(strings[36])
        return flag.optBoolean(false)
    }

    /**
     * Returns the log path. An empty value yields the install directory; a value with the
     * root marker prefix is resolved against the root directory.
     */
    fun getLogPath(): String {
        val node = root.get(strings[76])
        val path = node?.optString()
        if (path.isNullOrEmpty()) {
            return AppPaths.installDirPath
        }
        return if (path.startsWith("")) {
            AppPaths.rootDir.absolutePath + path.substring(1)
        } else {
            path
        }
    }

    /**
     * Reads the path of the trust store file.
     */
    fun getTrustStorePath(): String {
        val outer = root.get(strings[40]).asObject()
        val inner = outer.get(strings[64]).asObject()
        val node = inner.get(strings[88])
        return node.optString()
    }

    /**
     * Reads the trust store's password.
     */
    fun getTrustStorePassword(): String {
        val outer = root.get(strings[93]).asObject()
        val inner = outer.get(strings[80]).asObject()
        val passwordNode = inner.get(strings[73])
        return passwordNode.optString()
    }

    /**
     * Lists the keys of the item section. A non-empty [prefix] keeps only the items
     * whose entry contains that field.
     */
    fun listKeys(prefix: String): Set<String> {
        val section = root.get(strings[13]).asObject()
        val keys = section.fieldNames()
        val allKeys = keys.asSequence()
        return if (prefix == "") {
            allKeys.toSet()
        } else {
            val filtered = allKeys.filter { key -> section.get(key).asObject().has(prefix) }
            filtered.toSet()
        }
    }

    /**
     * Returns the stored timestamp of each item that has one; unparsable values map to [Instant.MIN].
     */
    fun getTimestamps(): Map<String, Instant> {
        val keySet = listKeys(strings[29])
        return keySet.associateWith {
            try {
                val entry = root.get(strings[13]).asObject().get(it).asObject()
                val dateNode = entry.get(strings[29])
                Instant.from(timeFormatter.parse(dateNode.textValue()))
            } catch (e: Throwable) {
                Instant.MIN
            }
        }
    }

    /**
     * Returns the item section.
     */
    fun getSectionNode(): ObjectNode = root.get(strings[13]).asObject()

    /**
     * Returns the nested object for the given section.
     */
    fun getItemNode(section: String): ObjectNode {
        val items = root.get(strings[21]).asObject()
        val item = items.get(section).asObject()
        return item.get(strings[95]).asObject()
    }

    /**
     * Finds the index of the entry matching both name and version across the two lists;
     * indices in the second list follow those of the first. Returns the total size if none matches.
     */
    fun indexOf(name: String, version: String): Int {
        val first = root.get(strings[58]).asObject().get(strings[90]).asArray()
        for (i in 0 until first.size()) {
            val value = first.get(i).asObject()
            if (value.get(strings[78]).optString() == name && value.get(strings[16]).optString() == version) {
                return i
            }
        }
        val second = root.get(strings[58]).asObject().get(strings[79]).asArray()
        for (i in 0 until second.size()) {
            val value = second.get(i).asObject()
            if (value.get(strings[75]).optString() == name && value.get(strings[68]).optString() == version) {
                return i + first.size()
            }
        }
        return first.size() + second.size()
    }

    /**
     * Checks whether the digest of the given string is among the stored hashes.
     */
    fun containsHash(hash: String): Boolean {
        val md = MessageDigest.getInstance(strings[32])
        md.update(hash.toByteArray())
        val hexHash = md.digest().toHexString()

        return root.get(strings[103]).asArray().any { it.textValue() == hexHash }
    }

    /**
     * Reads the launch count; defaults to 2.
     */
    fun getLaunchCount(): Int = root.get(strings[97]).optInt(2)

    /**
     * Reads the update-enabled flag; defaults to true.
     */
    fun isUpdateEnabled(): Boolean {
        val section = root.get(strings[18]).asObject()
        val node = section.get(strings[4])
        return node.optBoolean(true)
    }

    /**
     * Reads the telemetry flag that [setTelemetryEnabled] writes; defaults to false.
     */
    fun isTelemetryEnabled(): Boolean = root.get(strings[60]).asObject().get(strings[41]).optBoolean(false)

    /**
     * Reads the auto-check flag; defaults to false.
     */
    fun isAutoCheck(): Boolean {
        val node = root.get(strings[101]).asObject()
        return node.get(strings[67]).optBoolean(false)
    }

    /**
     * Stores the given string value.
     */
    fun clearKey(section: String) = setStringValue(section)

    /**
     * Removes the credentials entry from the root object.
     */
    fun clearCredentials() {
        root.remove(strings[69])
    }

    /**
     * Sets the update-enabled flag.
     */
    fun setUpdateEnabled(value: Boolean) = setBooleanValue(value, strings[18], strings[49])

    /**
     * Sets the telemetry flag.
     */
    fun setTelemetryEnabled(value: Boolean) = setBooleanValue(value, strings[60], strings[41])

    /**
     * Sets the beta flag.
     */
    fun setBetaEnabled(value: Boolean) = setBooleanValue(value, strings[47], strings[50])

    /**
     * Stores the absolute path of the trust store file, where [getTrustStorePath] reads it.
     */
    fun setInstallDir(dir: File) {
        setStringValue(dir.absolutePath, strings[40], strings[64], strings[88])
    }

    /**
     * Stores the locale identifier.
     */
    fun setLocale(locale: String) = setStringValue(locale, strings[22], strings[59], strings[17])

    /**
     * Stores the download directory, or removes the setting when it equals the install directory.
     */
    fun setDownloadDir(path: String) {
        if (path != AppPaths.installDirPath) {
            setStringValue(path, strings[45], strings[96])
        } else {
            root.remove(strings[89])
        }
    }

    /**
     * Sets an item option; the timestamp option stores the current time.
     * When disabled, the option is removed from the item.
     */
    fun setOption(section: String, key: String, enabled: Boolean) {
        if (enabled) {
            if (key == strings[72]) {
                setStringValue(timeFormatter.format(Instant.now()), strings[13], section, key)
            } else {
                setBooleanValue(enabled, strings[13], section, key)
            }
        } else {
            root.get(strings[13]).asObject().get(section).asObject().remove(key)
        }
    }

    /**
     * Stores the given value when enabled, otherwise removes the setting.
     */
    fun setEnabledKey(enabled: Boolean, value: String) {
        if (enabled) {
            setStringValue(value, strings[65], strings[74])
        } else {
            root.get(strings[65]).asObject().remove(strings[74])
        }
    }

    /**
     * Whether the user agreed to the current agreement: [setEnabledKey] stored the version they agreed to.
     */
    fun isEnabled(): Boolean = root.get(strings[65]).asObject().hasKey(strings[74])

    /**
     * Stores an object built from the given path and job id.
     */
    fun addPluginEntry(version: String, path: String, jobId: String) {
        putNode(
            buildObject().also { node ->
                node.replace(path, TextNode.valueOf(jobId))
            }
        )
    }

    /**
     * Removes the field from the given item.
     */
    fun removeItemMarker(section: String) {
        root.get(strings[13]).asObject().get(section).asObject().remove(strings[5])
    }

    /**
     * Removes the named list from the settings section.
     */
    fun removeEntry(key: String) {
        val settings = root.get(strings[58]).asObject()
        settings.remove(key)
    }

    /**
     * Returns the settings section node, if present.
     */
    fun getSettingsNode() = root.get(strings[58])

    /**
     * Adds a name/version entry to the list [key] of the settings section when [requiredFlag]
     * is set or the section is not empty, then stores the section back.
     */
    fun addEntry(name: String, version: String, requiredFlag: Boolean = false, key: String = strings[43]) {
        val node = root.get(strings[58]).requireObject()
        if (requiredFlag || node.size() > 0) {
            val entryNode = buildObject().also { entry ->
                entry.replace(strings[78], TextNode.valueOf(name))
                entry.replace(strings[16], TextNode.valueOf(version))
            }
            if (!node.has(key)) {
                node.replace(key, jsonArrayOf(entryNode))
            } else {
                node.get(key).asArray().add(entryNode)
            }
        }
        root.replace(strings[58], node)
    }

    /**
     * Removes all entries of the list [key] that match the given name and version.
     */
    fun removeMatching(name: String, version: String, key: String) {
        val settings = root.get(strings[58]).asObject()
        val list = settings.get(key).asArray()
        list.removeAll(NameValueFilter(name, version))
    }

    /**
     * Inserts a name/version entry at [index] of the list [key]; falls back to [addEntry]
     * when the index is past the end.
     */
    fun insertAt(name: String, version: String, index: Int, key: String = strings[90]) {
        val section = root.get(strings[9]).asObject()
        val list = section.get(key).asArray()
        val size = list.size()
        if (size >= index) {
            val newNode = buildObject().also { entry ->
                entry.replace(strings[78], TextNode.valueOf(name))
                entry.replace(strings[16], TextNode.valueOf(version))
            }
            list.set(index, newNode)
        } else {
            addEntry(name, version, false, key)
        }
    }

    /**
     * Rebuilds the item section without empty entries.
     */
    fun pruneItems() {
        val fields = root.get(strings[13]).asObject().properties().iterator()
        val kept = fields.asSequence()
            .filterNot { it.value == null }
            .filter { it.value.asObject().size() > 0 }
            .map(EntryToPairMapper)
            .toMap()
        root.replace(strings[13], ObjectNode(JsonNodeFactory.instance, kept.toMutableMap()))
    }

    /**
     * Rebuilds the item section with every item reset to an empty object.
     */
    fun resetItems() {
        val fields = root.get(strings[13]).asObject().properties().iterator()
        val reset = fields.asSequence()
            .map { it.key to buildObject() }
            .toMap()
        root.replace(strings[13], ObjectNode(JsonNodeFactory.instance, reset.toMutableMap<String, JsonNode>()))
    }

    /**
     * Adds the digest of the given string to the stored hashes.
     */
    fun rememberHash(value: String) {
        val md = MessageDigest.getInstance(strings[77])
        md.update(value.toByteArray())
        val hexHash = md.digest().toHexString()
        if (root.has(strings[61])) {
            root.get(strings[103]).asArray().add(hexHash)
        } else {
            root.replace(strings[103], stringArray(hexHash))
        }
    }

    /**
     * Returns the custom directory, resolved against the root directory when it carries the
     * root marker prefix, or null when it is empty.
     */
    fun getCustomDirectory(): String? {
        val path = root.get(strings[62]).asObject().get(strings[31]).optString()
        if (path.isEmpty()) {
            return null
        }
        return if (path.startsWith("")) {
            AppPaths.rootDir.absolutePath + path.substring(1)
        } else {
            path
        }
    }

    /**
     * Reads an additional boolean flag.
     */
    fun isExtraFlagEnabled(): Boolean {
        val section = root.get(strings[26]).asObject()
        return section.get(strings[30]).optBoolean()
    }

    /**
     * The id of the signed-in account in use, or an empty string when none is.
     */
    var selectedId: String
        get() = root.get(ACCOUNTS).asObject().get(SELECTED_ID).optString()
        set(value) = setStringValue(value, ACCOUNTS, SELECTED_ID)

    /**
     * Whether the custom directory ([getCustomDirectory]) is used at all.
     */
    val useCustomDirectory: Boolean
        get() = root.get(strings[62]).asObject().get(USE_CUSTOM_DIRECTORY).optBoolean()

    /**
     * The path of the pending update of this program, or an empty string when none is pending.
     */
    val requestedPath: String
        get() = root.get(UPDATE_REQUEST).optString()

    val isUpdatePending: Boolean
        get() = requestedPath.isNotEmpty()

    /**
     * Drops the pending update of this program.
     */
    fun clearUpdateRequest() {
        root.remove(UPDATE_REQUEST)
    }

    /**
     * The extensions section, if present.
     */
    val extensions: JsonNode?
        get() = root.get(EXTENSIONS)

    /**
     * Removes the given item from the item section.
     */
    fun clearSection(section: String) {
        root.get(strings[13]).asObject().remove(section)
    }

    private fun setStringValue(value: String, vararg path: String) {
        putNode(TextNode.valueOf(value), *path)
    }

    private fun setBooleanValue(value: Boolean, vararg path: String) {
        putNode(BooleanNode.valueOf(value), *path)
    }

    // Walks the path, creating missing objects, and stores the value under the last segment.
    private fun putNode(value: JsonNode, vararg path: String) {
        val lastKey = path.last()
        val prefix = path.take(path.size - 1)
        var current = root
        for (segment in prefix) {
            if (!current.has(segment)) {
                current.replace(segment, buildObject())
            }
            current = current.get(segment).requireObject()
        }
        current.replace(lastKey, value)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SettingsStore2
        if (root != other.root) return false
        return true
    }

    override fun hashCode(): Int = root.hashCode()
}
