package com.jetbrains.toolbox

import com.a.a.c.j.fR
import com.jetbrains.toolbox.interop.messages.InteropMessage
import com.jetbrains.toolbox.interop.messages.InteropMessages
import java.io.File
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.a.W8

class CommandDispatcher(
    private val appController: AppController,
    private val sizeTracker: SizeTracker,
    private val taskRegistry: TaskRegistry,
    private val uriRouter: UriRouter,
    private val sessionManager: SessionManager,
    private val installInfo: InstallInfo,
    private val projectManager: ProjectManager,
    private val installerBase: InstallerBase,
    private val logger: EventLogger,
    private val updateManager: UpdateManager,
    private val uriRouter2: UriHandler,
    private val usageTracker: UsageTracker,
    private val settingsFile: SettingsStore,
    private val cleanupHandler: CleanupHandler,
    private val argumentList: ArgumentList
) {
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
        updateManager.updateEvents().subscribe(UpdateEventHandler(this))
        sizeTracker.sizeChanges().subscribe(SizeChangeHandler(this))
        taskRegistry.triggers().subscribe(ActionTriggerListener(this))
        uriRouter2.clearEvents().subscribe(ClearStateHandler(this))
        appController.resultEvents().subscribe(ResultForwarder(this))
        appController.valueEvents().subscribe(ValuePairSender(this))
        sessionManager.statusEvents().subscribe(StatusHandler(this))
        settingsFile.stateChanges().subscribe(StateChangeHandler(this))
        settingsFile.toolSettings().changes().subscribe(SettingUpdateHandler(this))
    }

    private val settingsSubject = Publisher<Pair<String, fR>>()
    private val notificationSubject = Publisher<InteropMessage>()
    private var synced = false
    private val lock = ReentrantLock()

    // Settings stored before the first flush are queued here.
    private val pendingSettings = ArrayList<Pair<String, fR>>()

    private fun sendEmptyState() {
        storeSetting(strings[150], createObject())
    }

    private fun toRecord(event: LogEvent): fR =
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

    fun flushPending() {
        val lock = lock
        lock.lock()
        try {
            W8.i.b(strings[112])
            for (entry in pendingSettings) {
                W8.i.a("${strings[95]}${entry.first}${strings[6]}")
                settingsSubject.publish(entry)
            }
            pendingSettings.clear()
            sendStatusMessage(settingsFile.current(), true)
            sendEnabledState(settingsFile.current())
            if (!argumentList.skipCleanup()) {
                cleanupHandler.runCleanup()
            }
            synced = true
        } finally {
            lock.unlock()
        }
    }

    fun openLogsDirectory() {
        Signals.emit(cleanupHandler.logsSignal())
    }

    fun openConfigDirectory() {
        Signals.emit(cleanupHandler.configSignal())
    }

    private fun sendStatusMessage(state: SettingsState, suppressEmpty: Boolean = false) {
        val message = state.statusText()
        if (message.length > 0) {
            W8.i.b("${strings[12]}$message")
            notificationSubject.publish(InteropMessages.buildTextMessage(strings[101], strings[67], message))
        } else if (!suppressEmpty) {
            W8.i.b(strings[120])
            notificationSubject.publish(InteropMessages.buildTextMessage(strings[90], strings[17], ""))
        } else {
            W8.i.b(strings[4])
        }
    }

    private fun sendEnabledState(state: SettingsState) {
        val value = if (state.isEnabled()) strings[61] else strings[124]
        W8.i.b("${strings[79]}$value")
        notificationSubject.publish(InteropMessages.buildTextMessage(strings[102], strings[17], value))
    }

    private fun sendSelectedValue(state: SettingsState) {
        notificationSubject.publish(InteropMessages.buildTextMessage(strings[93], strings[17], state.selectedValue()))
    }

    private fun sendSingle(record: fR) {
        settingsFile.update(SingleSettingApplier(record))
    }

    fun notifyUser(text: String) {
        uriRouter.handleUri(text.replace(" ", strings[105]))
    }

    fun handleCommand(request: fR): String {
        val command = request.a(strings[32]).optString()
        return when (command) {
            strings[73] -> ObjectCodec.serialize(describe())

            strings[103] -> {
                appController.dispatch(RequestSource.USER_REQUEST)
                ""
            }

            strings[0] -> {
                updateManager.installPending(false)
                ""
            }

            strings[143] -> {
                appController.setAutoUpdate(false)
                ""
            }

            strings[129] -> {
                logger.log(request.a(strings[146]).optString())
                ""
            }

            strings[43] -> ObjectCodec.serialize(updateManager.pendingUpdates())

            strings[16] -> ObjectCodec.serialize(appController.describeApps())

            strings[41] -> {
                usageTracker.setFlags()
                installerBase.navigateHome()
                ""
            }

            strings[92] -> {
                installerBase.openLocation(request.a(strings[104]).optString())
                ""
            }

            strings[44] -> {
                installerBase.navigate(request.a(strings[1]).optString())
                ""
            }

            strings[65] -> {
                installerBase.navigate(strings[78])
                ""
            }

            strings[72] -> {
                val firstList =
                    request.a(strings[11])?.let {
                        it.optArray()
                    }?.map { it.optString() } ?: emptyList()
                val secondList =
                    request.a(strings[25])?.let {
                        it.optArray()
                    }?.map { it.optString() } ?: emptyList()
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
                usageTracker.reportToolAction(
                    request.a(strings[131]).optString(),
                    request.a(strings[80]).optString(),
                    request.a(strings[8]).asObject()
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
                installerBase.reload()
                ""
            }

            strings[56] -> {
                settingsFile.replace(request.a(strings[107]).asObject())
                ""
            }

            strings[106] -> ObjectCodec.serialize(settingsFile.snapshot())

            strings[130] -> {
                val value = request.a(strings[62]).optString()
                val file = File(settingsFile.current().installPath()).resolveChild(strings[42])
                try {
                    UpdateInstaller.pathGuard.prepareTarget(file.absolutePath, true)
                    settingsFile.update(StringSetter(value))
                } catch (e: Throwable) {
                    storeSetting(strings[132], createObject())
                }
                ""
            }

            strings[58] -> {
                settingsFile.toolSettings().setFlag(
                    request.a(strings[20]).optString(),
                    request.a(strings[39]).optBoolean()
                )
                appController.dispatch(RequestSource.USER_REQUEST)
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

            strings[2] -> {
                val value = request.a(strings[50]).optString()
                Dispatcher.submit(DeferredCommand(this, value))
                ""
            }

            strings[139] -> {
                sendEnabledStateOf(
                    request.a(strings[74]).optBoolean(),
                    optBooleanValue(
                        request.a(strings[60])
                    )
                )
                ""
            }

            strings[83] -> {
                projectManager.rescan()
                ""
            }

            strings[63] -> {
                appController.installFromFile(
                    request.a(strings[22]).asObject(),
                    request.a(strings[94]).asObject()
                )
                ""
            }

            strings[53] -> {
                sendSettingUpdate(
                    request.a(strings[36]).asObject(),
                    optBooleanValue(
                        request.a(strings[99])
                    )
                )
                ""
            }

            strings[9] -> {
                sendWithFlag(
                    request.a(strings[36]).asObject(),
                    optBooleanValue(
                        request.a(strings[57])
                    )
                )
                ""
            }

            strings[23] -> {
                sendPair(
                    request.a(strings[36]).asObject(),
                    (
                        request.a(strings[29])
                    ).asObject()
                )
                ""
            }

            strings[34] -> {
                sendSingle(request.a(strings[36]).asObject())
                ""
            }

            strings[145] -> {
                appController.upgradeApp(
                    request.a(strings[147]).asObject(),
                    request.a(strings[29]).asObject()
                )
                ""
            }

            strings[85] -> {
                appController.installApp(request.a(strings[81]).asObject())
                ""
            }

            strings[133] -> {
                appController.startApp(
                    request.a(strings[81]).asObject(),
                    request.a(strings[29]).asObject()
                )
                ""
            }

            strings[84] -> {
                appController.refreshApp(request.a(strings[81]).asObject())
                ""
            }

            strings[5] -> {
                appController.checkForUpdates()
                ""
            }

            strings[77] -> {
                appController.rollbackApp(request.a(strings[81]).asObject())
                ""
            }

            strings[113] -> {
                appController.removeApp(request.a(strings[81]).asObject())
                ""
            }

            strings[66] -> {
                appController.setChannel(
                    request.a(strings[81]).asObject(),
                    request.a(strings[46]).optString()
                )
                ""
            }

            strings[114] -> {
                appController.repairApp(request.a(strings[81]).asObject())
                ""
            }

            strings[26] -> {
                uriRouter2.handle(request.a(strings[81]).asObject())
                ""
            }

            strings[122] -> {
                appController.setOption(request.a(strings[142]).asArray(), strings[3])
                ""
            }

            strings[37] -> {
                appController.setOption(request.a(strings[47]).asArray(), strings[45])
                ""
            }

            strings[127] -> {
                appController.clearAppData(request.a(strings[81]).asObject())
                ""
            }

            strings[108] -> {
                appController.setAppOption(
                    request.a(strings[81]).asObject(),
                    request.a(strings[71]).asArray()
                )
                ""
            }

            strings[123] -> {
                settingsFile.update(CommandRecordSetter(request))
                appController.upgradeApp(
                    request.a(strings[81]).asObject(),
                    request.a(strings[29]).asObject()
                )
                ""
            }

            strings[98] -> {
                appController.applyPolicy(
                    request.a(strings[81]).asObject(),
                    installerBase
                )
                ""
            }

            strings[149] -> {
                appController.applyChannelSettings(
                    request.a(strings[81]).asObject(),
                    request.a(strings[7]).asObject()
                )
                ""
            }

            strings[13] -> {
                appController.writeSettings(
                    request.a(strings[81]).asObject(),
                    request.a(strings[7]).asObject()
                )
                ""
            }

            strings[48] -> {
                usageTracker.setFlags(reload = true)
                sendReloadState()
                ""
            }

            else -> "${strings[69]}$command${strings[86]}"
        }
    }

    fun sendReloadState() {
        notificationSubject.publish(InteropMessages.buildTextMessage(strings[70], strings[64], ""))
    }

    fun getSettingsFlow(): Observable<Pair<String, fR>> = settingsSubject.subscribable

    fun getNotificationFlow(): Observable<InteropMessage> = notificationSubject.subscribable

    fun getNotificationSubject(): Publisher<InteropMessage> = notificationSubject

    private fun storeSetting(name: String, value: fR) {
        val flag = !synced
        if (flag) {
            val lock = lock
            lock.lock()
            try {
                if (flag && !synced) {
                    pendingSettings.removeIf(EntryNameFilter(this, name, value))
                    pendingSettings.add(name to value)
                    return
                }
            } finally {
                lock.unlock()
            }
        }
        settingsSubject.publish(name to value)
    }

    private fun sendWithFlag(record: fR, flag: Boolean) {
        settingsFile.update(TaggedFlagSetter(record, flag))
    }

    private fun sendSettingUpdate(record: fR, flag: Boolean) {
        settingsFile.update(FlaggedSetter(record, flag))
    }

    private fun sendPair(record: fR, other: fR) {
        settingsFile.update(PairApplier(other, record))
    }

    private fun sendEnabledStateOf(enabled: Boolean, value: Boolean) {
        installInfo.setEnabled(enabled)
        if (enabled) {
            settingsFile.update(BooleanSetter(value))
        }
    }

    private fun launchToolboxProcess() {
        usageTracker.setActive(false)
        val argument = usageTracker.currentArgument()
        if (PlatformInfo2.isMac) {
            val list = listOf(strings[119], argument)
            try {
                val file = AppPaths.findOnPath(strings[21])!!
                ProcessTools.executeAsUser(file, list)
            } catch (e: Throwable) {
                W8.i.d("${strings[82]}$argument${strings[136]}")
                installerBase.openLocation(argument)
            }
        } else {
            installerBase.openLocation(argument)
        }
    }

    private fun describe(): fR {
        val key = strings[144]
        val platform = PlatformInfo2.platformTag
        val lowered = platform.lowercase(Locale.getDefault())
        return createObject(
            key to lowered,
            strings[118] to describeEnvironment(),
            strings[126] to installerBase.currentLocation(),
            strings[88] to 90,
            strings[40] to 140,
            strings[24] to !PlatformInfo2.isInSandbox,
        )
    }

    private fun describeEnvironment(): String {
        val base =
            "${PlatformInfo2.platformExecutable} ${PlatformInfo2.getUserHome()}"
        return if (PlatformInfo2.isLinux && instance != ToolboxContext.EMPTY) {
            "${instance.name} ${instance.version}${strings[128]}$base)"
        } else {
            base
        }
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        // Decodes the string table from two encoded blocks of length-prefixed chunks.
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(151)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = 10
            var pos = -1
            var key = 122
            var secondBlock = false
            while (true) {
                pos++
                val decoded = decodeString(key, prepareKey(data.substring(pos, pos + chunk)))
                table[count++] = decoded
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                data = ""
                length = "".length
                chunk = 18
                pos = -1
                key = 75
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepareKey(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 'w'.code).toChar()
            }
            return chars
        }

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
            return (String(chars) as java.lang.String).intern()
        }
    }
}
