/*
 * Turns tool, performance and extension activity into grouped JSON events and hands them, along
 * with path lists, metric and state batches and settings changes, to one DiagnosticsReporter built
 * in the constructor. Construction creates the storage directory, gives the reporter the canonical
 * paths of two children of it, and subscribes a settings listener after applying current settings
 * once. Most report methods build an ObjectNode keyed by entries of a companion string table, add
 * optional fields only when given, and send it under a group id and event name.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

/**
 * dir defaults to a child of the install directory and is created if absent, so the reporter's two
 * files sit beneath it.
 */
class UsageTracker(
    sessionId: String,
    settingsFile: SettingsFile,
    tasks: AppStore,
    dir: File = File(AppPaths.installDirPath, strings[41])
) {
    /**
     * Every call this class makes goes through this reporter, assigned once in init before the
     * settings listener is created.
     */
    private val reporter: DiagnosticsReporter

    init {
        dir.mkdirs()
        val mainDirFile = dir.resolveChild(strings[63])
        val mainDirPath = mainDirFile.canonicalPath
        val fallbackDirFile = dir.resolveChild(strings[42])
        val fallbackDirPath = fallbackDirFile.canonicalPath
        reporter = DiagnosticsReporter(
            sessionId,
            mainDirPath,
            fallbackDirPath,
            tasks,
            settingsFile
        )
        // also runs applySettings before subscribe, so current settings take effect at once and
        // later history changes arrive through the subscription; reporter is already assigned when
        // the listener receives this.
        settingsFile.historySource.subscribe(EnvironmentListener(this, settingsFile).also { it.applySettings() })
    }

    fun reportPerformance(force: Boolean = false, finalSample: Boolean = false) =
        reporter.reportPerformance(force, finalSample)

    fun submitLists(localPaths: List<String>, remotePaths: List<String>) =
        reporter.reportInitialPaths(localPaths, remotePaths)

    fun setEnabled(enabled: Boolean) = reporter.setEnabled(enabled)

    /**
     * The log is flushed on every call, whether turning on or off; only a true argument starts a
     * new reporter session.
     */
    fun setActive(active: Boolean) {
        reporter.flushLog()
        if (active) {
            reporter.startSession()
        }
    }

    val logPath: String
        get() = reporter.logPath

    fun reportPerformanceBegin() =
        reporter.sendEvent(ReportGroup.PERFORMANCE_GROUP.id, strings[47])

    fun reportPerformanceEnd() =
        reporter.sendEvent(ReportGroup.PERFORMANCE_GROUP.id, strings[23])

    fun reportToolAction(name: String, action: String, target: String) =
        reporter.sendEvent(
            ReportGroup.TOOL_ACTION_GROUP.id,
            strings[67],
            createObject(strings[26] to name, strings[19] to action, strings[38] to target)
        )

    fun reportToolActionExtended(
        name: String,
        action: String,
        type: String,
        include: String,
        role: String,
        status: String? = null,
        launch: Boolean = false,
        isDefault: Boolean = false,
        step: String? = null
    ) {
        // Booleans are sent as one of two table strings, not JSON booleans: launch = true and
        // isDefault = false give launchFlag strings[49] and defaultFlag strings[61].
        val launchFlag = if (launch) strings[49] else strings[61]
        val defaultFlag = if (isDefault) strings[49] else strings[61]
        val element = createObject(
            strings[28] to action, strings[26] to type, strings[20] to name,
            strings[43] to include, strings[45] to role, strings[17] to launchFlag,
            strings[11] to defaultFlag
        )
        // ObjectNode.replace sets the field, so status and step appear in the event only when
        // non-null rather than being written as null.
        status?.let { element.replace(strings[69], toJsonElement(it)) }
        step?.let { element.replace(strings[10], toJsonElement(it)) }
        reporter.sendEvent(
            ReportGroup.TOOL_ACTION_GROUP.id,
            strings[24],
            element
        )
    }

    fun reportToolActionWithFlag(
        name: String,
        action: String,
        type: String,
        include: String,
        role: String,
        status: Boolean,
        options: String? = null
    ) {
        // This method's flag pair is strings[36] and strings[21], unlike the 49/61 pair used by
        // the other methods.
        val flag = if (status) strings[36] else strings[21]
        val element = createObject(
            strings[28] to action, strings[35] to type, strings[20] to name,
            strings[13] to include, strings[54] to role, strings[66] to flag
        )
        options?.let { element.replace(strings[60], toJsonElement(it)) }
        reporter.sendEvent(
            ReportGroup.TOOL_ACTION_GROUP.id,
            strings[62],
            element
        )
    }

    fun reportToolStatus(
        name: String,
        role: String,
        type: String,
        status: String? = null,
        include: Boolean = false
    ) {
        // include picks the flag while the type and include keys get fixed table values; role
        // fills the key other methods give action, and type the key they give role.
        val flag = if (include) strings[49] else strings[61]
        val element = createObject(
            strings[28] to role,
            strings[26] to strings[14],
            strings[20] to name,
            strings[33] to flag,
            strings[43] to strings[50],
            strings[45] to type
        )
        status?.let { element.replace(strings[69], toJsonElement(it)) }
        reporter.sendEvent(ReportGroup.TOOL_ACTION_GROUP.id, strings[59], element)
    }

    fun reportToolActionWithMessage(
        name: String,
        action: String,
        type: String,
        include: String,
        role: String,
        status: String? = null
    ) {
        val element = createObject(
            strings[28] to action, strings[26] to type, strings[20] to name,
            strings[43] to include, strings[45] to role
        )
        status?.let { element.replace(strings[69], toJsonElement(it)) }
        reporter.sendEvent(ReportGroup.TOOL_ACTION_GROUP.id, strings[9], element)
    }

    fun reportToolActionWithDetail(
        name: String,
        action: String,
        type: String,
        include: String,
        role: String? = null
    ) {
        val element = createObject(
            strings[28] to action, strings[26] to type,
            strings[20] to name, strings[65] to include
        )
        // The optional role is stored under the key the other methods use for status.
        role?.let { element.replace(strings[69], toJsonElement(it)) }
        reporter.sendEvent(ReportGroup.TOOL_ACTION_GROUP.id, strings[5], element)
    }

    fun reportToolActionFlag(
        name: String,
        type: String,
        action: String,
        status: Boolean
    ) {
        val flag = if (status) strings[49] else strings[61]
        reporter.sendEvent(
            ReportGroup.TOOL_ACTION_GROUP.id,
            strings[18],
            createObject(
                strings[26] to name,
                strings[65] to type,
                strings[37] to action,
                strings[56] to flag
            )
        )
    }

    fun reportToolDetails(
        name: String,
        action: String,
        type: String,
        include: String
    ) {
        reporter.sendEvent(
            ReportGroup.TOOL_ACTION_GROUP.id,
            strings[68],
            createObject(
                strings[26] to name,
                strings[37] to include,
                strings[43] to action,
                strings[45] to type
            )
        )
    }

    fun reportExtensionUsage(
        name: String,
        action: String,
        type: String?,
        role: String?,
        status: Boolean
    ) {
        // Only name and the flag are always present; role and type are added only when non-null.
        val flag = if (status) strings[49] else strings[61]
        val element = createObject(
            strings[16] to name,
            strings[64] to flag
        )
        if (role != null) element.replace(strings[39], toJsonElement(role))
        if (type != null) element.replace(strings[27], toJsonElement(type))
        // The event name here is the caller's action, not a table string, and the group is the
        // extension-usage group.
        reporter.sendEvent(
            ReportGroup.EXTENSION_USAGE_GROUP.id,
            action,
            element
        )
    }

    fun submitMetrics(list: List<UpdateTracker>) = reporter.reportPackages(list)

    fun submitEvents(list: List<StateEntry>) = reporter.reportStates(list)

    fun reportRaw(name: String, action: String, config: ObjectNode) =
        reporter.sendEvent(name, action, config)

    fun reportPair(current: SettingsStore2, previous: SettingsStore2) =
        reporter.syncSettings(current, previous)

    companion object {
        // Filled once by the companion initializer below; reading it earlier throws, and each
        // index the methods use must be among the decoded entries.
        private lateinit var strings: Array<String>

        // Only single-character inputs change, their one char XORed with 0x63; longer inputs pass
        // through unchanged.
        private fun toXorKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x63).toChar()
            }
            return chars
        }

        // Each char is XORed with key xor a mask chosen by index mod 7; with key 111, index 0 uses
        // 111 xor 26 = 117.
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val c = chars[i]
                val mask = when (i % 7) {
                    0 -> 26
                    1 -> 98
                    2 -> 55
                    3 -> 54
                    4 -> 102
                    5 -> 127
                    else -> 99
                }
                chars[i] = (c.code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Decodes the length-prefixed string table from its two encoded segments
        init {
            val decoded = arrayOfNulls<String>(72)
            var count = 0
            var data = ""
            var dataLength = "".length
            // The first chunk has no length prefix, so its length is preset to 50, the code of
            // '2'; pos starts at -1 so the pos++ at the loop head lands on 0.
            var chunkLength = '2'.code
            var pos = -1
            outer@ while (true) {
                var key = 111
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var phase = -1
                while (true) {
                    // phase is -1 while reading the first segment with key 111 and 0 while reading
                    // the second with key 39.
                    val value = decodeString(key, toXorKeyChars(chunk))
                    decoded[count++] = value
                    pos += chunkLength
                    if (phase == 0) {
                        // In the second segment the char after each chunk gives the next chunk's
                        // length; past the end, the table is published and decoding stops.
                        if (pos < dataLength) {
                            chunkLength = data[pos].code
                        } else {
                            @Suppress("UNCHECKED_CAST")
                            strings = decoded as Array<String>
                            break@outer
                        }
                    } else {
                        // In the first segment a remaining length char restarts the outer loop,
                        // whose pos++ steps past it; when the segment is used up, data switches to
                        // the second one, with its first chunk length preset to 11.
                        if (pos < dataLength) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        data = ""
                        dataLength = "".length
                        chunkLength = '\u000b'.code
                        pos = -1
                    }
                    // pos++ steps over the length char just read, or from -1 to 0 right after the
                    // switch, before the next chunk is sliced.
                    key = 39
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    phase = 0
                }
            }
        }
    }
}
