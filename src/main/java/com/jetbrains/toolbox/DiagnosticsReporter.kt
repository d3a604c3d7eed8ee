/*
 * Collects usage and diagnostic events, filters them against per-feature definitions, and buffers
 * them as JSON lines for later upload. sendEvent, sendFlaggedEvent, sendSimpleFlag and the report
 * methods all pass through writeRecord, which stamps session and time fields and appends to
 * pendingLog under logLock. flushLog moves that buffer into the log file, readPendingRecords reads
 * it back, and buildReport and sendRecordRemote handle upload. Definitions come from a bundled
 * resource at construction and can be replaced by ones fetched in checkForUpdates, while daemon
 * timers drive the periodic sampling, daily and hourly work. The enabled flag, changed under
 * enabledLock, gates both writeRecord and sendRecordRemote.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.LongNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.management.OperatingSystemMXBean
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.lang.management.MemoryUsage
import java.time.Duration
import java.time.Instant
import java.util.Arrays
import java.util.LinkedHashSet
import java.util.Locale
import java.util.Timer
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element

/**
 * deviceId feeds both the rollout bucket in isInRollout and the report built by buildReport.
 * logPath names the JSON-lines file that pendingLog is flushed into, and queuePath names the file
 * that enqueueRecord overwrites.
 */
class DiagnosticsReporter(
    private val deviceId: String,
    val logPath: String,
    private val queuePath: String,
    private val tasks: AppStore,
    internal val settings: SettingsFile
) {
    /**
     * A canonical UUID string is 36 characters long, so characters 24 to 35 are its final
     * 12-hex-digit group. This gives a short per-instance id that writeRecord stamps onto each
     * record.
     */
    private val sessionId = UUID.randomUUID().toString().substring(24, 36)
    private val logFile = File(logPath)
    private val queueFile = File(queuePath)
    /**
     * Starts false, so records written during construction are dropped by writeRecord; only
     * setEnabled turns it on.
     */
    internal var enabled = false
    private var initialized = false
    private var latestVersion = ""
    /**
     * Maps a feature id to its parsed definition. An id missing here makes sendEvent,
     * sendFlaggedEvent and readPendingRecords drop the event. The map is replaced as a whole
     * rather than mutated.
     */
    private var definitions = emptyMap<String, ContextHolder>()
    internal var updateAvailable = false

    /**
     * Every timer here is created with isDaemon set to true, so none of them keeps the JVM alive
     * on its own.
     */
    private val dailyTimer = Timer(strings[137], true)
    private val pollTimer = Timer(strings[5], true)
    private val hourlyTimer = Timer(strings[41], true)
    internal var lastUpdateCheck = Instant.EPOCH
    private var lastPackagesReport = Instant.EPOCH
    private var lastStatesReport = Instant.EPOCH
    /**
     * Absolute package directories already reported by reportPackages in the current 24-hour
     * cycle; cleared when a new cycle starts.
     */
    private var reportedPaths = LinkedHashSet<String>()
    /**
     * Maximum number of records per slice in buildReport.
     */
    private val batchSize = 200
    private var lastPerformanceSample = Instant.EPOCH
    private val startTime = Instant.now()

    private val cpuLoadSamples = SampleBuffer<Double>(200)
    private val heapSamples = SampleBuffer<MemoryUsage>()
    private val nonHeapSamples = SampleBuffer<MemoryUsage>()
    private val osBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
    private val memoryBean = ManagementFactory.getMemoryMXBean()

    private fun startHourlyTimer() {
        // First run comes one hour (3600000 ms) after the call, then every hour; only setEnabled
        // calls this, on a false-to-true change.
        hourlyTimer.schedule(HourlyReportTask(this), 3600000L, 3600000L)
    }

    /**
     * Records written since the last flush, one JSON object per line; read and changed only under
     * logLock.
     */
    private var pendingLog = ""
    /**
     * Held by enqueueRecord around its write of the queue file.
     */
    internal val queueLock = ReentrantLock()
    private val logLock = ReentrantLock()
    private var flushTimer = Timer(strings[1], true)
    private val enabledLock = ReentrantLock()
    /**
     * Arrays.hashCode of the definition bytes currently parsed; loadDefinitions skips reparsing
     * when a download hashes to the same value.
     */
    private var contentHash = 0

    init {
        // Any failure in the steps below is caught and only logged, so the object is still
        // constructed, possibly with empty definitions and without its timers.
        try {
            resolveOsName(PlatformInfo.systemInfo)
            if (!logFile.exists()) {
                val parent = logFile.parentFile
                // Only the immediate parent directory is created (mkdir, not mkdirs); if that or
                // the file creation fails, only a warning is logged.
                if ((parent.isDirectory || parent.mkdir()) && logFile.createNewFile()) {
                }
                else {
                    Logger.warn(strings[72])
                }
            }

            // Definitions are set before the poll and daily timers are scheduled, and both fire at
            // delay 0.
            val resourceStream = javaClass.getResourceAsStream(strings[131])
            val contentBytes = resourceStream.readAllBytes()
            definitions = formatter.parseItems(contentBytes)
            // Kept so loadDefinitions can tell whether a downloaded copy differs from this bundled
            // one.
            contentHash = Arrays.hashCode(contentBytes)
            startPollTimer()
            startDailyTimer()
            // Runs while enabled is still false, so writeRecord discards these records.
            registerGroups()
        } catch (e: Throwable) {
            Logger.warn(strings[30])
        }
    }

    private fun startPollTimer() {
        // Runs PerformanceTimerTask at once and then every 300000 ms (five minutes), at a fixed
        // rate.
        pollTimer.scheduleAtFixedRate(PerformanceTimerTask(this), 0, 300000L)
    }

    /**
     * Returns osName unchanged when mapping is off, when no name list is found, or when an entry
     * matches it; otherwise it returns a fixed fallback string. Entries are tried in order, and
     * the first match returns.
     */
    private fun resolveOsName(osName: String): String {
        if (!PlatformInfo2.isOsNameMappingEnabled()) {
            return osName
        }
        val osDetails = definitions[SettingsGroupKind.OS_DETAILS_GROUP.id]
        val osNameList = getByPath(osDetails?.node, strings[138]).optObject().get(strings[163])
            ?: getByPath(definitions[strings[164] + SettingsGroupKind.OS_DETAILS_GROUP.id + strings[121]]?.node).optObject().get("")

        if (osNameList == null) {
            return osName
        }
        osNameList.forEach {
            val value = it.optString()
            // An entry containing the marker substring is used as a pattern after the replacement,
            // and Regex.matches requires it to match the whole of osName.
            if (value.contains(strings[105]) && Regex(value.replace(strings[24], strings[129])).matches(osName)) {
                return osName
            }
            else if (value.startsWith(strings[60])) {
                // For an entry with the prefix, the first 6 characters and the last one are
                // dropped. The rest is split, and each piece is compared with osName by equality.
                val names = value.substring(6, value.length - 1)
                val nameList = names.split("")
                nameList.forEach { item ->
                    if (osName == item) {
                        return osName
                    }
                }
            }
        }
        return strings[88]
    }

    private fun startDailyTimer() {
        // Runs OsDetailsTask at once and then every 86400000 ms (24 hours).
        dailyTimer.scheduleAtFixedRate(OsDetailsTask(this), 0, 86400000L)
    }

    /**
     * The hourly timer starts only on a false-to-true transition, and turning reporting off
     * empties the log file. Both happen under enabledLock, so concurrent calls cannot interleave
     * them.
     */
    fun setEnabled(value: Boolean) {
        enabledLock.lock()
        try {
            if (!enabled && value) {
                startHourlyTimer()
            }
            enabled = value
            if (!enabled) {
                clearLogFile()
            }
        } finally {
            enabledLock.unlock()
        }
    }

    /**
     * Reads the whole log file and keeps each non-empty line whose feature is defined and whose
     * event name passes formatter.matchesFilter for that definition. A line that fails to parse is
     * logged and skipped without stopping the rest. The file itself is left unchanged here.
     */
    fun readPendingRecords(): List<ObjectNode> {
        val records = mutableListOf<ObjectNode>()
        logFile.readLines().forEach {
            try {
                if (it.isNotEmpty()) {
                    val fact = ObjectCodec.fromString(it)
                    val ref = fact.get(strings[181])
                    val feature = ref.optObject().get(strings[56]).optString()
                    if (definitions.containsKey(feature)) {
                        val def = definitions[feature]
                        val event = fact.get(strings[139])
                        val eventName = event.optObject().get(strings[86]).optString()
                        if (def != null) {
                            if (formatter.matchesFilter(def, eventName)) {
                                records.add(fact)
                            }
                            else {
                                Logger.debug("${strings[8]}$feature${strings[162]}$eventName${strings[32]}")
                            }
                        }
                        else {
                            // Only reachable if the map holds the key with a null value.
                            throw IllegalStateException("${strings[49]}$feature")
                        }
                    }
                    else {
                        Logger.debug("${strings[51]}$feature${strings[185]}")
                    }
                }
            } catch (e: Throwable) {
                Logger.warn(e, "${strings[111]}${it} ${e.message}")
            }
        }
        return records
    }

    /**
     * Does nothing when the buffer is empty. Otherwise it appends the buffer to the log file,
     * empties it and cancels flushTimer, all under logLock so writeRecord cannot add to the buffer
     * mid-flush.
     */
    fun flushLog() {
        logLock.lock()
        try {
            if (pendingLog.isEmpty()) return
            logFile.appendText(pendingLog)
            pendingLog = ""
            flushTimer.cancel()
        } finally {
            logLock.unlock()
        }
    }

    /**
     * writeText replaces the file's content, so the queue file holds only the most recent record,
     * pretty-printed.
     */
    fun enqueueRecord(record: ObjectNode) {
        queueLock.lock()
        try {
            queueFile.writeText(ObjectCodec.serializeFormatted(record))
        } finally {
            queueLock.unlock()
        }
    }

    /**
     * A record is built only when the feature is defined and its definition accepts the event;
     * otherwise the method only logs at debug level. The record holds the feature and build, the
     * event name with a count of 1 and the caller's fields, and a version, and it is then stamped
     * and buffered by writeRecord.
     */
    fun sendEvent(
        feature: String,
        event: String,
        fields: ObjectNode = buildObject(),
        build: String = "",
        version: String = strings[109]
    ) {
        if (definitions.containsKey(feature)) {
            val def = definitions[feature] ?: throw IllegalStateException("${strings[83]}$feature")
            if (formatter.matchesFilter(def, event)) {
                writeRecord(createObject(
                    strings[157] to createObject(strings[86] to feature, strings[176] to build),
                    strings[55] to createObject(strings[86] to event, strings[71] to 1, strings[186] to fields),
                    strings[110] to version
                ))
            }
            else {
                Logger.debug("${strings[141]}$feature${strings[77]}$event${strings[78]}")
            }
        }
        else {
            Logger.debug("${strings[69]}$feature${strings[160]}")
        }
    }

    /**
     * Same checks and record shape as sendEvent, except that the event object carries a boolean
     * true in place of the count and the default version differs.
     */
    fun sendFlaggedEvent(
        feature: String,
        event: String,
        fields: ObjectNode = buildObject(),
        build: String = "",
        version: String = strings[90]
    ) {
        if (definitions.containsKey(feature)) {
            val def = definitions[feature] ?: throw IllegalStateException("${strings[83]}$feature")
            if (formatter.matchesFilter(def, event)) {
                writeRecord(createObject(
                    strings[157] to createObject(strings[86] to feature, strings[176] to build),
                    strings[55] to createObject(strings[86] to event, strings[7] to true, strings[186] to fields),
                    strings[110] to version
                ))
            }
            else {
                Logger.debug("${strings[69]}$feature${strings[77]}$event${strings[78]}")
            }
        }
        else {
            Logger.debug("${strings[69]}$feature${strings[160]}")
        }
    }

    /**
     * Truncates the log file to empty under logLock; does nothing if the file does not exist.
     */
    internal fun clearLogFile() {
        if (logFile.exists()) {
            logLock.lock()
            try {
                logFile.writeText("")
            } finally {
                logLock.unlock()
            }
        }
    }

    /**
     * The performance summary is sent first whatever enabled is; writeRecord drops it when
     * disabled, but flushLog still runs. SessionReportTask is handed to TaskRunner only while
     * enabled, checked under enabledLock.
     */
    fun startSession() {
        reportPerformanceSummary()
        enabledLock.lock()
        try {
            if (enabled) {
                TaskRunner.execute(SessionReportTask(this))
            }
        } finally {
            enabledLock.unlock()
        }
    }

    /**
     * Each setting is compared between previous and current, and a flag event is sent only when it
     * changed or when forceUpdate is set. Some flags are derived: a non-empty build number, a
     * launch count above 1, and a log path that is non-empty and differs from
     * AppPaths.installDirPath. A channel change sends a flagged event with no flag value.
     */
    fun syncSettings(current: SettingsStore2, previous: SettingsStore2, forceUpdate: Boolean = false) {
        if (forceUpdate || previous.isUpdateEnabled() != current.isUpdateEnabled()) {
            sendSimpleFlag(SettingsGroupKind.SETTINGS_GROUP.id, strings[122], createObject(), current.isUpdateEnabled())
        }
        if (forceUpdate || previous.isAutoCheck() != current.isAutoCheck()) {
            sendSimpleFlag(SettingsGroupKind.SETTINGS_GROUP.id, strings[142], createObject(), current.isAutoCheck())
        }
        if (forceUpdate || previous.getBuildNumber() != current.getBuildNumber()) {
            sendSimpleFlag(SettingsGroupKind.SETTINGS_GROUP.id, strings[142], createObject(), current.getBuildNumber().isNotEmpty())
        }
        if (forceUpdate || current.getLaunchCount() != previous.getLaunchCount()) {
            sendSimpleFlag(SettingsGroupKind.SETTINGS_GROUP.id, strings[142], createObject(), current.getLaunchCount() > 1)
        }
        if (forceUpdate || previous.isSingleInstance() != current.isSingleInstance()) {
            sendSimpleFlag(SettingsGroupKind.SETTINGS_GROUP.id, strings[142], createObject(), current.isSingleInstance())
        }
        if (forceUpdate || previous.isUpdatePending != current.isUpdatePending) {
            sendSimpleFlag(SettingsGroupKind.SETTINGS_GROUP.id, strings[142], createObject(), current.isUpdatePending)
        }
        val logPath = current.getLogPath()
        if (forceUpdate || previous.getLogPath() != logPath) {
            sendSimpleFlag(SettingsGroupKind.SETTINGS_GROUP.id, strings[142], createObject(), logPath.isNotEmpty() && logPath != AppPaths.installDirPath)
        }
        if (forceUpdate || previous.getChannelName() != current.getChannelName()) {
            sendFlaggedEvent(SettingsGroupKind.SETTINGS_GROUP.id, strings[143], createObject())
        }
    }

    /**
     * When more than 24 hours have passed since the last report and the list is non-empty,
     * reportedPaths is cleared and a new cycle starts. Each package whose directory is not yet in
     * reportedPaths gets one flagged event and is then added, so later calls in the same cycle
     * skip it. The summary flags and lastPackagesReport are written only when a cycle starts in
     * this call.
     */
    fun reportPackages(packages: List<UpdateTracker>) {
        var resetCycle = false
        if (Instant.now().isAfter(lastPackagesReport.plusMillis(86400000L)) && packages.isNotEmpty()) {
            reportedPaths.clear()
            resetCycle = true
        }
        // These counters cover only the packages reported in this call.
        var osBitDefined = 0
        var actualBitDefined = 0
        var osActualMismatch = 0

        packages.forEach {
            if (!reportedPaths.contains(it.location.directory.absolutePath)) {
                val manifest = it.manifest
                val product = it.productInfo
                // There is no catch in this loop, so an exception from these lookups ends
                // reportPackages before the summary flags are sent.
                val requiredJreVersion = VersionInfo(product.get(strings[85]).asObject().get(strings[38]).asObject())

                // An empty value maps to one fixed label; any other value maps to a second label
                // and is counted, so the raw value is not reported.
                val osBitString = manifest.get(strings[35]).optObject().get(strings[156]).optString().let { value ->
                    if (value.isEmpty()) {
                        strings[92]
                    }
                    else {
                        osBitDefined += 1
                        strings[82]
                    }
                }
                val actualBitValue = product.get(strings[29]).optString().let { value ->
                    if (value.isEmpty()) {
                        strings[4]
                    }
                    else {
                        actualBitDefined += 1
                        strings[102]
                    }
                }
                // The package counts toward osActualMismatch when a fixed reference VersionInfo is
                // older than its required JRE version.
                val doesNotMatch = VersionInfo(createObject(strings[101] to 10000, strings[64] to strings[180])).isOlderThan(requiredJreVersion)
                if (doesNotMatch) {
                    osActualMismatch += 1
                }
                val expectedJreJdk = product.get(strings[18]).asObject().get(strings[63]).asObject()
                val reportBuilder = createObject(
                    strings[188] to it.descriptor.id,
                    strings[65] to it.descriptor.version,
                    strings[75] to expectedJreJdk.get(strings[99]).optString().let { value -> if (value.isEmpty()) strings[4] else value },
                    strings[130] to if (product.get(strings[87]).optBoolean()) strings[37] else strings[27],
                    strings[174] to manifest.get(strings[108]).optObject().get(strings[170]).optString(),
                    strings[153] to osBitString,
                    strings[125] to actualBitValue,
                    strings[133] to if (it.isInstalled) strings[159] else strings[154]
                )
                // Only packages that are not installed also carry the required JRE version name,
                // lowercased with the default locale.
                if (!it.isInstalled) {
                    reportBuilder.replace(strings[12], toJsonElement(requiredJreVersion.getVersionName().lowercase(Locale.getDefault())))
                }
                sendFlaggedEvent(SettingsGroupKind.COMMON_STATES_GROUP.id, strings[61], reportBuilder)
                reportedPaths.add(it.location.directory.absolutePath)
            }
        }
        // Example: if two of three newly reported packages have the OS-bit value set, osBitDefined
        // is 2, so the first flag reports true with a count of 2; a count of 0 reports false.
        if (resetCycle) {
            sendSimpleFlag(
                SettingsGroupKind.SETTINGS_GROUP.id,
                strings[97],
                createObject(strings[46] to strings[167], strings[136] to osBitDefined.toString()),
                osBitDefined > 0
            )
            sendSimpleFlag(
                SettingsGroupKind.SETTINGS_GROUP.id,
                strings[184],
                createObject(strings[172] to strings[91], strings[166] to actualBitDefined.toString()),
                actualBitDefined > 0
            )
            sendSimpleFlag(
                SettingsGroupKind.SETTINGS_GROUP.id,
                strings[184],
                createObject(strings[172] to strings[2], strings[166] to osActualMismatch.toString()),
                osActualMismatch > 0
            )
            lastPackagesReport = Instant.now()
        }
    }

    /**
     * Sends one summary at most once per 24 hours and only for a non-empty list. It counts all
     * states, the enabled ones, the keys in the current settings state, and the states with a
     * custom path. An empty list neither sends nor updates lastStatesReport.
     */
    fun reportStates(states: List<StateEntry>) {
        if (Instant.now().isAfter(lastStatesReport.plusMillis(86400000L)) && states.isNotEmpty()) {
            sendFlaggedEvent(
                SettingsGroupKind.COMMON_STATES_GROUP.id,
                strings[177],
                createObject(
                    strings[40] to states.size.toString(),
                    strings[178] to states.count { it.details.isEnabled }.toString(),
                    strings[74] to settings.currentState().listKeys("").size.toString(),
                    strings[134] to states.count { it.details.customPath.isNotEmpty() || it.details.customPath.isNotEmpty() }.toString()
                )
            )
            lastStatesReport = Instant.now()
        }
    }

    /**
     * Writes one of two fixed string values into fields under the flag key, changing the caller's
     * object, then sends it as a flagged event.
     */
    fun sendSimpleFlag(feature: String, event: String, fields: ObjectNode, value: Boolean) {
        fields.replace(strings[7], if (value) toJsonElement(strings[102]) else toJsonElement(strings[4]))
        sendFlaggedEvent(feature, event, fields)
    }

    /**
     * Does nothing while disabled. Otherwise it stamps the entry in place with fixed fields, the
     * current epoch milliseconds and sessionId, then appends it to pendingLog as one line.
     */
    private fun writeRecord(entry: ObjectNode) {
        if (!enabled) {
            return
        }
        entry.replace(
            strings[151],
            toJsonElement("")
        )
        entry.replace(strings[169], toJsonElement(strings[95]))
        entry.replace(strings[126], LongNode(Instant.now().toEpochMilli()))
        entry.replace(strings[150], toJsonElement(sessionId))
        logLock.lock()
        try {
            pendingLog += "$entry\n"
            // PlatformInfo.initialized is a shared flag, so only a record written while it is
            // unset schedules FlushLogTask 60000 ms (one minute) later. Records written after that
            // wait for an explicit flushLog.
            if (!PlatformInfo.initialized.get()) {
                flushTimer.schedule(FlushLogTask(this, entry), 60000L)
                PlatformInfo.initialized.set(true)
            }
        } finally {
            logLock.unlock()
        }
    }

    /**
     * Unlike sendEvent, no definition or filter check is made. The record has an empty build and
     * empty fields and still goes through writeRecord, so it is dropped while disabled.
     */
    private fun sendSimpleEvent(category: String, event: String) {
        writeRecord(createObject(
            strings[157] to createObject(strings[86] to category, strings[176] to ""),
            strings[55] to createObject(strings[86] to event, strings[22] to true, strings[146] to buildObject()),
            strings[149] to strings[90]
        ))
    }

    /**
     * Downloads url through a hidden task, releases the task after the fetch and returns the
     * result type with the bytes.
     */
    private fun fetchResource(url: String): Pair<DownloadResult, ByteArray> {
        val downloader = HttpDownloader(settings)
        val task = tasks.createTask(strings[54], InstallState.HIDDEN)
        val result = downloader.fetchBytes(url, null, 1048576L, task)
        task.release()
        return result
    }

    /**
     * Takes the first element with the looked-up tag name; its attributes give latestVersion, a
     * rollout percentage and the base of the definitions URL. updateAvailable becomes true only
     * when the device falls inside the rollout and latestVersion is non-empty. A download error or
     * any parse failure, including a non-numeric percentage, sets it to false.
     */
    internal fun checkForUpdates() {
        val (resultType, data) = fetchResource(strings[171])
        if (resultType is ErrorResponse) {
            Logger.warn(strings[179] + resultType.error)
            updateAvailable = false
            return
        }
        val factory = DocumentBuilderFactory.newInstance()
        // The descriptor comes from the network, so external entities and DTDs are not loaded
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        try {
            val doc = ByteArrayInputStream(data).use { builder.parse(it) }
            val items = doc.getElementsByTagName(strings[68])
            for (i in 0 until items.length) {
                val node = items.item(i)
                if (node is Element) {
                    latestVersion = node.getAttribute(strings[0])
                    val pct = node.getAttribute(strings[15]).toInt()
                    updateAvailable = isInRollout(pct) && latestVersion.isNotEmpty()
                    // Called after updateAvailable is set, and a download error inside
                    // loadDefinitions resets updateAvailable to false.
                    loadDefinitions(node.getAttribute(strings[96]) + strings[80])
                    break
                }
            }
        } catch (e: Throwable) {
            val detail = e.message ?: strings[93]
            Logger.warn(e, strings[62] + detail)
            updateAvailable = false
        }
    }

    private fun loadDefinitions(url: String) {
        val (resultType, data) = fetchResource(url)
        if (resultType is ErrorResponse) {
            Logger.warn(strings[123] + resultType.error)
            updateAvailable = false
            return
        }
        try {
            // Parsing is skipped when the bytes hash the same as the current definitions. A parse
            // failure is only logged and leaves the old definitions and hash in place, because
            // both are assigned only after parseItems returns.
            val dataHash = Arrays.hashCode(data)
            if (contentHash != dataHash) {
                definitions = formatter.parseItems(data)
                contentHash = dataHash
            }
        } catch (e: Throwable) {
            val detail = e.message ?: strings[132]
            Logger.warn(e, strings[19] + detail)
        }
    }

    /**
     * Returns null when readPendingRecords yields no records. Records are walked in slices of
     * batchSize: with 450 records, i takes 0, 200 and 400, giving slices of 200, 200 and 50. With
     * exactly 400 records the last i is 400, and that empty slice is skipped by the isEmpty check.
     */
    internal fun buildReport(): ObjectNode? {
        val records = readPendingRecords()
        if (records.isEmpty()) return null
        val batches = toJsonArray()
        for (i in 0..records.size step batchSize) {
            val batch = toJsonArray(records.subList(i, minOf(i + batchSize, records.size)))
            if (!batch.isEmpty()) {
                batches.add(createObject())
            }
        }
        return if (batches.isEmpty()) {
            null
        }
        else createObject(strings[20] to strings[28], strings[43] to strings[42], strings[113] to deviceId, strings[115] to batches)
    }

    /**
     * Does nothing while disabled. The record goes out through fetchWithRequest to latestVersion,
     * and an error response body is logged as UTF-8 if there is one. Then, whatever the result,
     * the record is written to the queue file and the log file is emptied.
     */
    internal fun sendRecordRemote(record: ObjectNode) {
        if (!enabled) {
            return
        }
        val downloader = HttpDownloader(settings)
        val task = tasks.createTask(strings[14], InstallState.HIDDEN)
        val (resultType, data) = downloader.fetchWithRequest(latestVersion, null, 1048576L, task, record)
        task.release()
        if (resultType is ErrorResponse) {
            if (data.isNotEmpty()) {
                Logger.warn(strings[34] + String(data, Charsets.UTF_8))
            }
        }
        enqueueRecord(record)
        clearLogFile()
    }

    /**
     * Puts the device in a bucket from 0 to 99 by its id hash and accepts it when the bucket is
     * below the percentage. Example: a hash of -1234 gives 1234 % 100 = 34, which is inside a 50
     * percent rollout but outside a 30 percent one. A percentage of 0 returns false before
     * hashing.
     */
    private fun isInRollout(percentage: Int): Boolean {
        if (percentage == 0) {
            return false
        }
        val hash = deviceId.hashCode()
        val bucket = Math.abs(hash) % 100
        return bucket < percentage
    }

    /**
     * Sends one simple event per local path and one per remote path, under different event names,
     * only on the first call for this instance.
     */
    fun reportInitialPaths(localPaths: List<String>, remotePaths: List<String>) {
        if (!initialized) {
            localPaths.forEach { p -> sendSimpleEvent(p, strings[23]) }
            remotePaths.forEach { p -> sendSimpleEvent(p, strings[66]) }
            initialized = true
        }
    }

    /**
     * Sends one simple event for each ReportGroup value and then each SettingsGroupKind value, in
     * enum order.
     */
    private fun registerGroups() {
        for (entry in ReportGroup.values()) {
            sendSimpleEvent(entry.id, strings[84])
        }
        for (grp in SettingsGroupKind.values()) {
            sendSimpleEvent(grp.id, strings[53])
        }
    }

    /**
     * Takes a sample on every call, but the logging block runs only when more than 60000 ms have
     * passed since its last run or when finalSample is set. Averages of empty sample lists are NaN
     * and are passed on as is.
     */
    fun reportPerformance(force: Boolean, finalSample: Boolean) {
        sampleMemory(force)
        if (Instant.now().isAfter(lastPerformanceSample.plusMillis(60000L)) || finalSample) {
            lastPerformanceSample = Instant.now()
            // NaN readings are dropped before averaging; processCpuTime is in nanoseconds, so
            // dividing by 1e9 gives seconds.
            val avgLoad = cpuLoadSamples.samples.filterNot { it.isNaN() }.average()
            Logger.debug(
                "${strings[11]}${formatter.formatNumber(avgLoad)}${strings[89]}" +
                        "${strings[39]}${formatter.formatNumber(osBean.processCpuTime.toDouble() / 1000000000.0)}${strings[57]}${osBean.systemLoadAverage}"
            )

            val avgHeapUsed = heapSamples.samples.map { it.used }.average()
            val avgNonHeapUsed = nonHeapSamples.samples.map { it.used }.average()
            Logger.debug(
                "${strings[59]}${formatSize(avgHeapUsed)}${strings[67]}" +
                        "${strings[3]}${formatSize(avgNonHeapUsed)}."
            )

            if (heapSamples.samples.isNotEmpty() && heapSamples.samples.isNotEmpty()) {
                Logger.debug(
                    "${strings[135]}${formatSize(heapSamples.samples[0].max.toDouble())}${strings[67]}" +
                            "${strings[100]}${formatSize(nonHeapSamples.samples[0].max.toDouble())}."
                )
            }

            if (finalSample) {
                // Uptime is logged in parts: 90061 seconds gives 1 day, an hour part of 1, a
                // minute part of 1 and a second part of 1.
                val elapsedTime = Duration.between(startTime, Instant.now())
                val elapsedFormat = formatter.formatDuration(elapsedTime)
                val durationString = elapsedTime.toDays().toString() + strings[155] + elapsedTime.toHoursPart() + strings[16] +
                        elapsedTime.toMinutesPart() + strings[140] + elapsedTime.toSecondsPart() + strings[81]
                Logger.debug("${strings[128]}$elapsedFormat${strings[107]}$durationString)")
                sendEvent(ReportGroup.PERFORMANCE_GROUP.id, strings[144], createObject())
                reportPerformanceSummary()
            }
        }
    }

    /**
     * CPU load is always recorded; with force set, the heap and non-heap samples are skipped.
     */
    private fun sampleMemory(force: Boolean = false) {
        cpuLoadSamples.add(osBean.systemCpuLoad)
        if (force) {
            return
        }
        memoryBean.heapMemoryUsage?.let { heapSamples.add(it) }
        memoryBean.nonHeapMemoryUsage?.let { nonHeapSamples.add(it) }
    }

    /**
     * Sends two performance events and then flushes the log. The first holds average CPU load,
     * leaving out NaN and -1.0 readings, plus process CPU time in seconds when it is not -1; for
     * example, 2500000000 ns is reported as 2.5. The second holds average heap and non-heap used
     * sizes plus the first max of each that is not -1.
     */
    private fun reportPerformanceSummary() {
        val summary = createObject(
            strings[104] to formatter.formatNumber(cpuLoadSamples.samples.filter { !it.isNaN() && it != -1.0 }.average()) + "%"
        )
        osBean.processCpuTime.takeIf { it != -1L }?.let {
            summary.replace(strings[189], toJsonElement(formatter.formatNumber(it.toDouble() / 1000000000.0)))
        }
        sendEvent(ReportGroup.PERFORMANCE_GROUP.id, strings[173], summary)

        val heapSummary = createObject(
            strings[70] to formatSize(heapSamples.samples.map { it.used }.average()),
            strings[10] to formatSize(nonHeapSamples.samples.map { it.used }.average())
        )
        heapSamples.samples.map { it.max }.firstOrNull { it != -1L }?.let {
            heapSummary.replace(strings[6], toJsonElement(formatSize(it.toDouble())))
        }
        nonHeapSamples.samples.map { it.max }.firstOrNull { it != -1L }?.let {
            heapSummary.replace(strings[9], toJsonElement(formatSize(it.toDouble())))
        }
        sendEvent(ReportGroup.PERFORMANCE_GROUP.id, strings[119], heapSummary)
        flushLog()
    }

    companion object {
        /**
         * Filled once when the class is first loaded; every strings lookup in this class reads
         * from it.
         */
        private val strings: Array<String> = decodeStrings()
        private val formatter = UpdateHelper()

        // Builds the string table; each block starts with a fixed-length entry, later entries carry their length as a prefix character
        private fun decodeStrings(): Array<String> {
            // count runs across both blocks, so the second block's entries follow the first's in
            // the 190 slots; the cast assumes every slot was filled.
            val result = arrayOfNulls<String>(190)
            var count = 0
            val blocks = arrayOf("", "")
            val keys = intArrayOf(121, 79)
            val firstLengths = intArrayOf(3, 7)
            for (block in blocks.indices) {
                val data = blocks[block]
                var length = firstLengths[block]
                var pos = 0
                while (true) {
                    // Each entry is decoded with its block's key. After it, the next character's
                    // code gives the length of the following entry, and the loop stops once pos
                    // reaches the end of the block.
                    result[count++] = decode(keys[block], prepare(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos].code
                    pos++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only a single-character entry gets its character XORed with 0x79 before decoding; longer
         * entries pass through unchanged.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the block key combined with one of seven masks chosen by
         * index modulo 7, so the mask sequence repeats every seven characters. The result is
         * interned, so equal strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 64
                    1 -> 115
                    2 -> 46
                    3 -> 95
                    4 -> 9
                    5 -> 81
                    else -> 121
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
