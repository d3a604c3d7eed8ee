package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.tinylog.kotlin.Logger

/**
 * App descriptor backed by an object node.
 */
class App(private val root: ObjectNode) {
    companion object {
        private var enabled = false
        private val stringTable: Array<String>

        init {
            setEnabled(true)
            stringTable = decodeStringTable()
        }

        @JvmStatic
        val NameComparator = Comparator<App> { a, b -> a.title.compareTo(b.title) }
        @JvmStatic
        val DateComparator = Comparator<App> { a, b -> (a.releaseInstant ?: Instant.EPOCH).compareTo(b.releaseInstant ?: Instant.EPOCH) }

        @JvmStatic
        val VersionComparator = Comparator<App> { a, b -> b.version.compareTo(a.version) }

        /** The string table, which [InstallInfo] reads too. */
        internal val strings: Array<String>
            get() = stringTable

        @JvmStatic
        val isEnabled
            get() = enabled
        @JvmStatic
        val isDisabled
            get() = !isEnabled

        @JvmStatic
        fun setEnabled(value: Boolean) {
            enabled = value
        }

        // The table is packed in two parts, each decoded with its own key.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStringTable(): Array<String> {
            val table = arrayOfNulls<String>(50)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 2
            var position = -1
            var key = 36
            var secondPart = false
            while (true) {
                position++
                table[count++] = decode(key, toChars(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = data.length
                chunk = 7
                position = -1
                key = 118
                secondPart = true
            }
            return table as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xf).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 37
                    1 -> 85
                    2 -> 74
                    3 -> 102
                    4 -> 66
                    5 -> 47
                    else -> 15
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    val isValid get() = name.isNotEmpty() && version.isNotEmpty() && settings.hasApplicationType()

    val name get() = root.get(stringTable[0]).optString()
    val version get() = root.get(stringTable[7]).optString()
    val tags: List<String>
        get() {
            val node = root.get(stringTable[12]) ?: return emptyList()
            val result = ArrayList<String>()
            for (item in node) {
                item.get(stringTable[46])?.asText()?.let { result.add(it) }
            }
            return result
        }
    val channel get() = root.get(stringTable[41]).optString().ifEmpty { root.get(stringTable[48]).optString() }
    val path get() = getByPath(root, stringTable[49], stringTable[47]).optString()
    val size get() = getByPath(root, stringTable[49], stringTable[33]).optLong()
    val note get() = root.get(stringTable[25]).optString("")
    val build get() = getByPath(root, stringTable[49], stringTable[17]).optInt()
    val links get() = getByPath(root, stringTable[29], stringTable[6]).asObject()
    val enabledFlag get() = getByPath(root, stringTable[28], stringTable[10]).optBoolean(true)
    val releaseDate: LocalDate? get() = try {
        LocalDate.parse(getByPath(root, stringTable[20], stringTable[22]).optString(), DateTimeFormatter.ISO_DATE)
    } catch (e: Throwable) {
        if (enabledFlag) Logger.trace("${stringTable[27]}${this.title}${stringTable[19]}$e")
        null
    }
    val fullName: String
        get() = getByPath(root, stringTable[20], stringTable[39]).optString(root.get(stringTable[26]).optString())
    val displayName
        get() = root.get(stringTable[3]).optString(name)
    val description
        get() = root.get(stringTable[11]).optString(name)
    val shortTitle
        get() = "${this.displayName} ${this.version}"
    val title
        get() = "${this.displayName} ${this.version}${stringTable[31]}${this.channel}"

    val icon
        get() = root.get(stringTable[30]).optObject()?.let { InstallLocations(it) }
    val asset
        get() = root.get(stringTable[32])
            .let { if (it != null && it.isObject) RepositoryListProvider(it.optObject()) else null }
    val settings
        get() = PatchDescriptor(root.get(stringTable[49]).optObject())
    val dependencies: List<ChannelConfig>
        get() {
            val items = root.get(stringTable[13]).asObject().get(stringTable[36]).asArray()
            val result = ArrayList<ChannelConfig>()
            for (item in items) {
                result.add(ChannelConfig(item.optObject()))
            }
            return result
        }
    val optionalDependencies: List<ChannelConfig>
        get() {
            val items = root.get(stringTable[35]).asObject().get(stringTable[34]).asArray()
            val result = ArrayList<ChannelConfig>()
            for (item in items) {
                result.add(ChannelConfig(item.optObject()))
            }
            return result
        }
    val priority
        get() = root.get(stringTable[44]).optInt()
    val versionInfo
        get() = VersionInfo(downloadUrl)
    val versionCode
        get() = versionInfo.getBuildNumber()
    val downloadUrl
        get() = root.get(stringTable[38]).asObject()
    val sizeInfo: BuildNumber
        get() = this.hash.let { BuildNumber(it) }
    val sizeValue
        get() = sizeInfo.parseNumber()
    val hash
        get() = root.get(stringTable[2]).asObject()
    val mirrors
        get() = root.get(stringTable[8]).asObject().get(stringTable[18]).asObject()
    val entries: Sequence<Pair<String, String>>
        get() = root.get(stringTable[49]).asObject().get(stringTable[43]).asObject().properties().iterator()
            .asSequence()
            .map { Pair(it.key, it.value.asText()) }
    val releaseInstant: Instant?
        get() = try {
            LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME
                .parse(root.get(stringTable[23]).optString("")))
                .toInstant(OffsetDateTime.now().offset)
        } catch (e: Throwable) { null }
    val changelog: ObjectNode get() = root.get(stringTable[15]).asObject()
    val license: ObjectNode get() = root.get(stringTable[24]).asObject()
    val categories: ArrayNode get() = root.get(stringTable[9]).asObject().get(stringTable[21]).asArray()

    fun withSignature(sign: Boolean = false): ObjectNode {
        if (!sign) return root
        return root.deepCopy().apply {
            this.put(stringTable[45], this.get(stringTable[45]).optString().toByteArray().digest2().toHexString())
        }
    }

    fun toJson() =
        this.withSignature().deepCopy().let { it.put(stringTable[45], stringTable[4]); it }

    fun isSameProduct(anotherProduct: App) = this.name == anotherProduct.name && this.channel == anotherProduct.channel

    /** The tool's id, as its installations' directory records name it. */
    fun label(): String = name
    override fun equals(other: Any?) = root == (other as? App)?.root
    override fun hashCode() = root.hashCode()
    override fun toString() = "${stringTable[37]}$title"
}
