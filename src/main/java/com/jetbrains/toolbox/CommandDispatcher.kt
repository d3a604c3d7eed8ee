/*
 * Routes command requests, given as JSON objects, to the app, installer, settings, usage and
 * session collaborators, and turns their event streams into outgoing messages. The constructor
 * subscribes handler objects that call back into the internal methods here. Output goes through
 * two publishers: one carries named settings records, the other carries text messages built by
 * InteropBridge. Settings stored before flushPending runs are queued under a lock and published in
 * order when it runs; after that they are published directly. Command and field names are read
 * from an indexed string table that the companion object builds once.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import com.jetbrains.toolbox.interop.settings.InteropBridge
import com.jetbrains.toolbox.interop.settings.OutgoingMessage
import java.io.File
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.kotlin.Logger

/**
 * Holds no command state of its own beyond the sync flag and pending queue; every command is
 * delegated to one of the injected collaborators.
 */
class CommandDispatcher(
    private val appController: AppController,
    internal val sizeTracker: SizeTracker,
    private val taskRegistry: TaskRegistry,
    private val uriRouter: UriRouter,
    private val sessionManager: SessionManager,
    private val installInfo: InstallInfo,
    private val projectManager: ProjectManager,
    private val installerBase: InstallerBase,
    private val logger: EventLogger,
    private val updateManager: UpdateManager,
    private val uriRouter2: UriRouter2,
    internal val usageTracker: UsageTracker,
    internal val settingsFile: SettingsFile,
    private val cleanupHandler: CleanupHandler,
    private val argumentList: ArgumentList
) {
    /**
     * Each subscription passes an event source to a handler object that holds this dispatcher.
     * Kotlin runs this block before the property initializers declared below it, so those fields
     * are not yet set while these subscriptions are made.
     */
    init {
        cleanupHandler.reportEvents().subscribe(ReportEventAction(this))
        cleanupHandler.cancelEvents().subscribe(CancelAndCloseAction(this))
        cleanupHandler.resetEvents().subscribe(ResetDefaultsAction(this))
        cleanupHandler.messageEvents().subscribe(SendMessageAction(this))
        cleanupHandler.emptyMessageEvents().subscribe(SendEmptyMessageAction(this))
        cleanupHandler.refreshEvents().subscribe(RefreshAction(this))
        logger.selections().subscribe(ItemSelectionHandler(this))
        cleanupHandler.resultPairs().subscribe(ResultPairHandler(this))
        settingsFile.queryChanges().subscribe(QueryChangedHandler(this))
        settingsFile.stringActions().subscribe(InvokeStringAction(this))
        settingsFile.settingsEvents().subscribe(SettingsEventHandler(this))
        updateManager.getUpdates().subscribe(UpdateEventHandler(this))
        sizeTracker.sizeChanges().subscribe(SizeChangeHandler(this))
        // The current key may be null; only non-null keys reach ActionTriggerListener.
        taskRegistry.currentKey().subscribe { key -> key?.let(ActionTriggerListener(this)) }
        uriRouter2.observeState().subscribe(ClearStateHandler(this))
        appController.messages().subscribe(ResultForwarder(this))
        appController.valueEvents().subscribe(ValuePairSender(this))
        sessionManager.loginEvents.subscribe(StatusHandler(this))
        settingsFile.stateChanges().subscribe(StateChangeHandler(this))
        settingsFile.toolSettings().getCertificates().subscribe(SettingUpdateHandler(this))
    }

    /**
     * Carries (name, record) pairs; before the first flush these are held in pendingSettings
     * instead of published.
     */
    private val settingsSubject = Publisher<Pair<String, ObjectNode>>()
    /**
     * Carries every outgoing text message: status, enabled state, selected value and reload.
     */
    private val notificationSubject = Publisher<OutgoingMessage>()
    /**
     * Becomes true once flushPending has drained the queue; storeSetting reads it to choose
     * between queueing and publishing.
     */
    private var synced = false
    /**
     * Guards pendingSettings and the switch of synced, shared by storeSetting and flushPending.
     */
    private val lock = ReentrantLock()

    // Settings stored before the first flush are queued here.
    private val pendingSettings = ArrayList<Pair<String, ObjectNode>>()

    /**
     * Stores an empty object under the name at strings[150], so it is queued or published
     * according to the sync state.
     */
    internal fun sendEmptyState() {
        storeSetting(strings[150], createObject())
    }

    /**
     * Recurses through children, so a nested tree of events becomes a nested JSON record with the
     * same field names at every level.
     */
    internal fun toRecord(event: LogEvent): ObjectNode =
        createObject(
            strings[20] to event.id(),
            strings[137] to event.name(),
            strings[49] to event.description(),
            strings[15] to event.version(),
            strings[140] to event.location(),
            strings[10] to event.icon(),
            strings[111] to event.kind().toString(),
            strings[28] to event.link(),
            strings[115] to event.group(),
            strings[76] to event.status(),
            strings[138] to event.children().map(::toRecord)
        )

    /**
     * Holding the lock for the whole flush means a concurrent storeSetting waits, then sees synced
     * true and publishes after every queued entry, keeping order.
     */
    fun flushPending() {
        lock.lock()
        try {
            Logger.debug(strings[112])
            for (entry in pendingSettings) {
                Logger.trace("${strings[95]}${entry.first}${strings[6]}")
                settingsSubject.publish(entry)
            }
            pendingSettings.clear()
            // suppressEmpty is true here, so an empty channel sends nothing during the flush and
            // only logs.
            sendStatusMessage(settingsFile.current(), true)
            sendEnabledState(settingsFile.current())
            // Cleanup runs on flush unless the argument list carries the third flag.
            if (!argumentList.hasThirdFlag()) {
                cleanupHandler.runCleanup()
            }
            // Set last, after the queue is drained, so nothing is published directly while queued
            // entries remain.
            synced = true
        } finally {
            lock.unlock()
        }
    }

    /**
     * Both directory actions only emit a signal supplied by the cleanup handler.
     */
    fun openLogsDirectory() {
        Signals.emit(cleanupHandler.logsSignal())
    }

    fun openConfigDirectory() {
        Signals.emit(cleanupHandler.configSignal())
    }

    /**
     * Three outcomes: a non-empty channel is published as a text message; an empty channel
     * publishes a message with empty text unless suppressEmpty is true, in which case only a debug
     * line is logged.
     */
    internal fun sendStatusMessage(state: SettingsStore2, suppressEmpty: Boolean = false) {
        val message = state.getChannel()
        if (message.length > 0) {
            Logger.debug("${strings[12]}$message")
            notificationSubject.publish(InteropBridge.buildTextMessage(strings[101], strings[67], message))
        } else if (!suppressEmpty) {
            Logger.debug(strings[120])
            notificationSubject.publish(InteropBridge.buildTextMessage(strings[90], strings[17], ""))
        } else {
            Logger.debug(strings[4])
        }
    }

    /**
     * The value sent is one of two fixed table strings chosen by isEnabled.
     */
    internal fun sendEnabledState(state: SettingsStore2) {
        val value = if (state.isEnabled()) strings[61] else strings[124]
        Logger.debug("${strings[79]}$value")
        notificationSubject.publish(InteropBridge.buildTextMessage(strings[102], strings[17], value))
    }

    /**
     * Publishes the state's selectedId as the message text.
     */
    internal fun sendSelectedValue(state: SettingsStore2) {
        notificationSubject.publish(InteropBridge.buildTextMessage(strings[93], strings[17], state.selectedId))
    }

    /**
     * The update is applied through settingsFile, not published by this class.
     */
    private fun sendSingle(record: ObjectNode) {
        settingsFile.update(ItemNameApplier(record))
    }

    /**
     * Spaces are replaced with the table string at strings[105] before the text is routed as a
     * URI.
     */
    fun notifyUser(text: String) {
        uriRouter.handleUri(text.replace(" ", strings[105]))
    }

    /**
     * Returns serialized JSON for query commands, an empty string for action commands, and an
     * error text that embeds the unknown command name otherwise.
     */
    fun handleCommand(request: ObjectNode): String {
        // The command name is read from the request field named by strings[32].
        val command = request.get(strings[32]).optString()
        // Branches are compared with string equality in order, so if two table entries were equal
        // only the first branch would run.
        return when (command) {
            // Answers with platform and environment details built by describe.
            strings[73] -> ObjectCodec.serialize(describe())

            strings[103] -> {
                appController.fireEvent(UpdateTrigger.USER_REQUEST)
                ""
            }

            strings[0] -> {
                updateManager.installPending(false)
                ""
            }

            strings[143] -> {
                appController.removeOldBuilds(false)
                ""
            }

            strings[129] -> {
                logger.log(request.get(strings[146]).optString())
                ""
            }

            // The two query branches here return the update request or the app model as JSON text.
            strings[43] -> ObjectCodec.serialize(updateManager.createRequest())

            // Returns the app model's JSON text.
            strings[16] -> appController.modelJson().toString()

            // Reports performance before applying the install directory.
            strings[41] -> {
                usageTracker.reportPerformance()
                installerBase.applyInstallDir()
                ""
            }

            strings[92] -> {
                installerBase.applyPathString(request.get(strings[104]).optString())
                ""
            }

            strings[44] -> {
                installerBase.checkPathAllowed(request.get(strings[1]).optString())
                ""
            }

            // Checks a fixed path from the table instead of a request field.
            strings[65] -> {
                installerBase.checkPathAllowed(strings[78])
                ""
            }

            strings[72] -> {
                // A missing field yields an empty list through the safe calls, so submitLists
                // always receives two lists.
                val firstList =
                    request.get(strings[11])?.optArray()?.map { it.optString() } ?: emptyList()
                val secondList =
                    request.get(strings[25])?.optArray()?.map { it.optString() } ?: emptyList()
                usageTracker.submitLists(firstList, secondList)
                ""
            }

            strings[96] -> {
                launchToolboxProcess()
                ""
            }

            strings[148] -> {
                usageTracker.setActive(true)
                ""
            }

            strings[38] -> {
                usageTracker.reportRaw(
                    request.get(strings[131]).optString(),
                    request.get(strings[80]).optString(),
                    request.get(strings[8]).asObject()
                )
                ""
            }

            strings[33] -> {
                cleanupHandler.runCleanup()
                ""
            }

            strings[19] -> {
                Signals.emit(cleanupHandler.folderSignal())
                ""
            }

            strings[59] -> {
                installerBase.clearState()
                ""
            }

            strings[56] -> {
                settingsFile.replace(request.get(strings[107]).asObject())
                ""
            }

            strings[106] -> ObjectCodec.serialize(settingsFile.snapshot())

            strings[130] -> {
                val value = request.get(strings[62]).optString()
                // Uses the configured download directory, or the install directory when that
                // setting is empty, and resolves a fixed child name in it.
                val file = File(settingsFile.current().getDownloadDir().ifEmpty { AppPaths.installDirPath }).resolveChild(strings[42])
                try {
                    // The setter is applied only if the target can be prepared; any Throwable
                    // instead stores an empty object under strings[132].
                    UpdateInstaller.pathGuard.prepareTarget(file.absolutePath, true)
                    settingsFile.update(StringSetter(value))
                } catch (e: Throwable) {
                    storeSetting(strings[132], createObject())
                }
                ""
            }

            // Removes a certificate by id and a boolean flag, then fires a user-request update
            // event.
            strings[58] -> {
                settingsFile.toolSettings().removeCertificate(
                    request.get(strings[20]).optString(),
                    request.get(strings[39]).optBoolean()
                )
                appController.fireEvent(UpdateTrigger.USER_REQUEST)
                ""
            }

            strings[97] -> {
                sessionManager.provideSession(installerBase)
                ""
            }

            strings[91] -> {
                sessionManager.reset()
                ""
            }

            // The value is handed to the dispatcher as a deferred command, so the empty reply
            // returns before it runs.
            strings[2] -> {
                val value = request.get(strings[50]).optString()
                Dispatcher.submit(DeferredCommand(this, value))
                ""
            }

            // See sendEnabledStateOf: the second boolean is applied only when the first is true.
            strings[139] -> {
                sendEnabledStateOf(
                    request.get(strings[74]).optBoolean(),
                    optBooleanValue(
                        request.get(strings[60])
                    )
                )
                ""
            }

            strings[83] -> {
                projectManager.startProviders()
                ""
            }

            strings[63] -> {
                appController.openProject(
                    request.get(strings[22]).asObject(),
                    request.get(strings[94]).asObject()
                )
                ""
            }

            strings[53] -> {
                sendSettingUpdate(
                    request.get(strings[36]).asObject(),
                    optBooleanValue(
                        request.get(strings[99])
                    )
                )
                ""
            }

            strings[9] -> {
                sendWithFlag(
                    request.get(strings[36]).asObject(),
                    optBooleanValue(
                        request.get(strings[57])
                    )
                )
                ""
            }

            strings[23] -> {
                sendPair(
                    request.get(strings[36]).asObject(),
                    request.get(strings[29])
                        .asObject()
                )
                ""
            }

            strings[34] -> {
                sendSingle(request.get(strings[36]).asObject())
                ""
            }

            strings[145] -> {
                appController.installVersion(
                    request.get(strings[147]).asObject(),
                    request.get(strings[29]).asObject()
                )
                ""
            }

            strings[85] -> {
                appController.installApp(request.get(strings[81]).asObject())
                ""
            }

            strings[133] -> {
                appController.launchBuild(
                    request.get(strings[81]).asObject(),
                    request.get(strings[29]).asObject()
                )
                ""
            }

            strings[84] -> {
                appController.update(request.get(strings[81]).asObject())
                ""
            }

            strings[5] -> {
                appController.updateAll()
                ""
            }

            strings[77] -> {
                appController.rollbackApp(request.get(strings[81]).asObject())
                ""
            }

            strings[113] -> {
                appController.uninstall(request.get(strings[81]).asObject())
                ""
            }

            strings[66] -> {
                appController.setToolOption(
                    request.get(strings[81]).asObject(),
                    request.get(strings[46]).optString()
                )
                ""
            }

            strings[114] -> {
                appController.forceUpdate(request.get(strings[81]).asObject())
                ""
            }

            strings[26] -> {
                uriRouter2.handleRequest(request.get(strings[81]).asObject())
                ""
            }

            // This branch and the next call the same method with a different request array and a
            // different fixed tag.
            strings[122] -> {
                appController.setGlobalValues(request.get(strings[142]).asArray(), strings[3])
                ""
            }

            strings[37] -> {
                appController.setGlobalValues(request.get(strings[47]).asArray(), strings[45])
                ""
            }

            strings[127] -> {
                appController.launch(request.get(strings[81]).asObject())
                ""
            }

            strings[108] -> {
                appController.setToolValues(
                    request.get(strings[81]).asObject(),
                    request.get(strings[71]).asArray()
                )
                ""
            }

            // Applies the whole request to the settings before installing, so the install sees the
            // updated settings.
            strings[123] -> {
                settingsFile.update(ItemApplier(request))
                appController.installVersion(
                    request.get(strings[81]).asObject(),
                    request.get(strings[29]).asObject()
                )
                ""
            }

            strings[98] -> {
                appController.showInstallDir(
                    request.get(strings[81]).asObject(),
                    installerBase
                )
                ""
            }

            strings[149] -> {
                appController.updateChannelSettings(
                    request.get(strings[81]).asObject(),
                    request.get(strings[7]).asObject()
                )
                ""
            }

            strings[13] -> {
                appController.applySettings(
                    request.get(strings[81]).asObject(),
                    request.get(strings[7]).asObject()
                )
                ""
            }

            // Forces a performance report, then tells listeners to reload.
            strings[48] -> {
                usageTracker.reportPerformance(force = true)
                sendReloadState()
                ""
            }

            else -> "${strings[69]}$command${strings[86]}"
        }
    }

    /**
     * The message carries empty text; only its two table strings distinguish it.
     */
    fun sendReloadState() {
        notificationSubject.publish(InteropBridge.buildTextMessage(strings[70], strings[64], ""))
    }

    /**
     * Exposes only the subscribable side of the settings publisher.
     */
    fun getSettingsFlow(): Observable<Pair<String, ObjectNode>> = settingsSubject.subscribable

    fun getNotificationFlow(): Observable<OutgoingMessage> = notificationSubject.subscribable

    /**
     * Unlike the flow getter, this returns the publisher itself, so callers can also publish
     * notifications.
     */
    fun getNotificationSubject(): Publisher<OutgoingMessage> = notificationSubject

    /**
     * Before sync, the entry is queued and replaces earlier entries that EntryNameFilter matches
     * for this name and value; after sync it is published at once.
     */
    internal fun storeSetting(name: String, value: ObjectNode) {
        // This unlocked check lets calls after the flush skip the lock.
        if (!synced) {
            lock.lock()
            try {
                // Checked again under the lock because flushPending may have finished between the
                // first check and acquiring the lock.
                if (!synced) {
                    pendingSettings.removeIf(EntryNameFilter(this, name, value))
                    pendingSettings.add(name to value)
                    // Returning inside try still runs the finally block, so the lock is released.
                    return
                }
            } finally {
                lock.unlock()
            }
        }
        settingsSubject.publish(name to value)
    }

    private fun sendWithFlag(record: ObjectNode, flag: Boolean) {
        settingsFile.update(TaggedFlagSetter(record, flag))
    }

    private fun sendSettingUpdate(record: ObjectNode, flag: Boolean) {
        settingsFile.update(FlaggedSetter(record, flag))
    }

    /**
     * The applier takes the other record first and the main record second.
     */
    private fun sendPair(record: ObjectNode, other: ObjectNode) {
        settingsFile.update(PairApplier(other, record))
    }

    /**
     * The install info is always updated; the settings value is written only when enabled is true.
     */
    private fun sendEnabledStateOf(enabled: Boolean, value: Boolean) {
        installInfo.updateInstall(enabled)
        if (enabled) {
            settingsFile.update(BooleanSetter(value))
        }
    }

    /**
     * Marks usage inactive first, then opens the usage log path.
     */
    private fun launchToolboxProcess() {
        usageTracker.setActive(false)
        val argument = usageTracker.logPath
        // On macOS an executable found on PATH is run as the user with a fixed option and the log
        // path; any failure, including the not-null assertion when the lookup returns null, falls
        // back to applyPathString.
        if (PlatformInfo2.isMac) {
            val arguments = listOf(strings[119], argument)
            try {
                val file = AppPaths.findOnPath(strings[21])!!
                ProcessTools.executeAsUser(file, arguments)
            } catch (e: Throwable) {
                Logger.warn("${strings[82]}$argument${strings[136]}")
                installerBase.applyPathString(argument)
            }
        } else {
            // Other platforms always use applyPathString.
            installerBase.applyPathString(argument)
        }
    }

    /**
     * The platform tag is lowercased with the default locale; the sandbox entry is true only
     * outside a sandbox.
     */
    private fun describe(): ObjectNode {
        return createObject(
            strings[144] to PlatformInfo2.platformTag.lowercase(Locale.getDefault()),
            strings[118] to describeEnvironment(),
            strings[126] to installerBase.productName,
            strings[88] to 90,
            strings[40] to 140,
            strings[24] to !PlatformInfo2.isInSandbox,
        )
    }

    /**
     * The base is the executable path, a space and the user home directory.
     */
    private fun describeEnvironment(): String {
        val base =
            "${PlatformInfo2.platformExecutable} ${PlatformInfo2.getUserHome()}"
        // On Linux with a non-empty context, the name, version and a table string precede the base
        // and a closing parenthesis is appended.
        return if (PlatformInfo2.isLinux && instance != ToolboxContext.EMPTY) {
            "${instance.name} ${instance.version}${strings[128]}$base)"
        } else {
            base
        }
    }

    companion object {
        /**
         * Built once when the companion object loads; every lookup in this class indexes into it.
         */
        private val strings: Array<String> = decodeTable()

        // Decodes the string table from two encoded blocks of length-prefixed chunks.
        private fun decodeTable(): Array<String> {
            // 151 slots, indices 0 to 150, filled in order by count across both blocks.
            val table = arrayOfNulls<String>(151)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = 10
            var pos = -1
            var key = 122
            var secondBlock = false
            // Each pass moves past the current length character, decodes that many characters,
            // then reads the next length from the character that follows. Example with a first
            // length of 10: pos goes from -1 to 0, characters 0 to 9 are decoded, pos becomes 10,
            // and the code of the character at 10 gives the next length, decoded from 11.
            while (true) {
                pos++
                val decoded = decodeString(key, prepareKey(data.substring(pos, pos + chunk)))
                table[count++] = decoded
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                // The loop ends only after the second block is exhausted; after the first block it
                // resets the state and continues.
                if (secondBlock) {
                    break
                }
                // The second block starts with a length of 18 and uses key 75 instead of 122.
                data = ""
                length = "".length
                chunk = 18
                pos = -1
                key = 75
                secondBlock = true
            }
            // The cast checks no slots, so every index holds a string only if the two blocks
            // together yield 151 entries.
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * A one-character chunk has its only character XORed with 'w' before decoding; longer
         * chunks pass through unchanged.
         */
        private fun prepareKey(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 'w'.code).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key XORed with a mask that cycles every 7 positions.
         * Example: at index 8, 8 % 7 is 1, the mask is 22, and with key 122 the character is XORed
         * with 108.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            for (index in 0 until length) {
                val c = chars[index]
                val mask =
                    when (index % 7) {
                        0 -> 13
                        1 -> 22
                        2 -> '|'.code
                        3 -> '>'.code
                        4 -> 'r'.code
                        5 -> 11
                        else -> 'w'.code
                    }
                chars[index] = (c.code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return (String(chars) as java.lang.String).intern()
        }
    }
}
