package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import org.tinylog.a.W8
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AppController(
    private val stateManager: StateManager,
    private val environment: ToolboxEnvironment,
    private val installer: Installer,
    private val directories: AppPaths,
    private val downloader: Downloader,
    private val modelProvider: ModelProvider,
    internal val notifier: Notifier,
    private val taskManager: TaskManager,
    private val taskTracker: TaskTracker,
    private val settingsStore: SettingsStore,
    private val settingsRepository: SettingsRepository,
    private val toolFilter: ToolFilter,
    private val startupMonitor: StartupMonitor,
    private val hooks: List<InstallHook>,
    private val installationListener: InstallationListener,
    private val channelSettingHandlers: List<ChannelSettingHandler>,
    private val analytics: AnalyticsReporter
) : InstallHandler {
    companion object {
        private val strings: Array<String> = loadStrings()

        fun installationsOf(installations: List<Installation>, toolId: String): List<Installation> =
            installations.filter { it.toolId() == toolId }

        // Builds the string table from two length-prefixed, xor-masked blocks.
        private fun loadStrings(): Array<String> {
            val table = arrayOfNulls<String>(158)
            var index = 0
            var key = 64
            var data = ""
            var chunk = 12
            var pos = -1
            var secondBlock = false
            while (true) {
                pos++
                table[index++] = decode(key, unmask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < data.length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                secondBlock = true
                data = ""
                chunk = 13
                pos = -1
                key = 80
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x75).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 83
                    1 -> 123
                    2 -> 2
                    3 -> 62
                    4 -> 38
                    5 -> 9
                    else -> 117
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    private val timer = Timer(strings[69], true)
    private val changeEmitter = EventSource<Unit>()

    init {
        stateManager.changes().subscribe { Signals.emit(changeEmitter) }
        taskTracker.changes().subscribe { Signals.emit(changeEmitter) }
        val period = 3600000L
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (!isThrottled()) {
                    updateAll()
                }
            }
        }, period, period)
        changes().subscribe { messageEmitter.publish(modelJson()) }
    }

    private val messageEmitter = EventSource<fR>()
    private val statusEmitter = EventSource<StatusEvent>()
    private val minCheckIntervalMs = 1000L
    private var rapidCheckCount = 0
    private var lastCheck: Instant = Instant.EPOCH
    private var backoffMs = 0L
    private var lock = ReentrantLock()

    fun changes(): EventStream<Unit> = changeEmitter.subscribable

    fun messages(): EventStream<fR> = messageEmitter.subscribable

    fun statuses(): EventStream<StatusEvent> = statusEmitter.subscribable

    fun fireEvent(event: ToolboxEvent) {
        stateManager.fire(event)
    }

    fun runWithModel(operation: String, block: (ToolboxModel, ProgressTask) -> Unit) {
        val progress = taskManager.createTask(strings[32], InstallState.INDETERMINATE)
        stateManager.execute { block(modelProvider.current(), progress) }
    }

    fun modelJson(): fR = modelProvider.current().toJson(taskTracker)

    fun installationCount(): Int = modelProvider.current().installationCount()

    fun launchBuild(toolJson: fR, buildJson: fR) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            W8.d(strings[40] + toolJson)
            notifier.showError(strings[28])
            return
        }
        val build = tool.findBuild(buildJson)
        if (build == null) {
            W8.d(strings[77] + buildJson)
            notifier.showError(strings[17])
            return
        }
        W8.b(strings[34] + build.displayText())
        (BackgroundExecutor::execute).invoke {
            launchInstallation(build, taskManager.createTask(build.displayText(), InstallState.INDETERMINATE))
        }
    }

    fun installVersion(toolJson: fR, versionJson: fR) {
        runWithModel(strings[95]) { model, progress ->
            val tool = model.findTool(toolJson)
            val request = tool?.updateRequest(version = versionJson)
            if (tool != null && request != null) {
                updateTool(tool, request, progress, false)
            }
        }
    }

    fun launch(toolJson: fR) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        val installation = tool.installation()
        W8.b(strings[13] + installation.displayText())
        val task = taskTracker.createTask(installation, strings[103], InstallState.INDETERMINATE)
        if (task == null) {
            val name = installation.descriptor().displayName()
            val message = strings[43] + name + strings[150] + logLocationHint()
            W8.d(message + ' ' + installation)
            notifier.showError(message)
            return
        }
        BackgroundExecutor.execute { launchInstallation(tool.installation(), task) }
    }

    fun uninstall(toolJson: fR) {
        runWithModel(strings[109]) { model, progress ->
            model.findTool(toolJson)?.let { uninstallTool(it, progress) }
        }
    }

    fun rollback(toolJson: fR) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        val current = tool.installation()
        val builds = tool.installedBuilds()
        W8.b(strings[21] + tool.installation().displayText())
        val active = tool.installation()
        val previous = tool.previousBuild()
        if (builds.size >= settingsRepository.current().rollbackThreshold() && previous != null) {
            val name = current.descriptor().displayName()
            try {
                FileOperations.delete(active.homeDirectory(), true)
            } catch (e: Throwable) {
                W8.c(strings[56] + active + ' ' + e.message + strings[106])
                notifier.showError(strings[152] + name + ' ' + e.message)
                analytics.reportRollback(tool.toolId(), active.buildId(), previous.buildId(), strings[1])
                return
            }
            val task = taskTracker.createTask(current, strings[120], InstallState.INDETERMINATE)
            if (task == null) {
                val message = strings[58] + name + strings[150] + logLocationHint()
                W8.d(message + builds.first())
                notifier.showError(message)
                analytics.reportRollback(tool.toolId(), active.buildId(), previous.buildId(), strings[1])
                return
            }
            BackgroundExecutor.execute {
                removeInstallation(active, task)
                installationListener.onUpdated(previous)
            }
            return
        }
        W8.d(strings[89])
        notifier.showError(strings[49])
    }

    fun selectUpdate(toolJson: fR) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        val request = tool.updateRequest()
        if (request == null) {
            notifier.showError(strings[93])
            return
        }
        applyTargetVersion(tool, request.descriptor())
    }

    fun update(toolJson: fR) {
        runWithModel(strings[14]) { model, progress ->
            model.findTool(toolJson)?.let { tool ->
                tool.updateRequest()?.let { updateTool(tool, it, progress, false) }
            }
        }
    }

    fun forceUpdate(toolJson: fR) {
        runWithModel(strings[61]) { model, progress ->
            model.findTool(toolJson)?.let { tool ->
                tool.updateRequest(true)?.let { updateTool(tool, it, progress, false) }
            }
        }
    }

    fun updateAll() {
        W8.b(strings[82])
        runWithModel(strings[156]) { model, progress ->
            for (tool in model.tools()) {
                tool.updateRequest()?.let { updateTool(tool, it, progress, true) }
            }
        }
    }

    fun changeAutoUpdate(enabled: Boolean) {
        BackgroundExecutor.execute { setAutoUpdate(enabled) }
    }

    fun relocateToChannel(channelJson: fR, installJson: fR) {
        val model = modelProvider.current()
        val channel = model.findChannel(channelJson)
        if (channel == null) {
            W8.d(strings[87] + channelJson)
            notifier.showError(strings[141])
            return
        }
        val config = channel.config()
        val path = config.installPath()
        if (!File(path).exists()) {
            W8.d(strings[19] + path)
            notifier.showError(strings[122] + path + strings[35])
            return
        }
        val installInfo = installJson.a(strings[37]).asObject()
        var installation: Installation? = model.findToolByIds(
            installInfo.a(strings[123]).optString(),
            installInfo.a(strings[111]).optString()
        )?.installation() ?: findInstallation(installer.knownInstallations(), installInfo.a(strings[114]).optString())
        if (installation == null) {
            settingsRepository.update { it.withChannel(config) }
            val sameTool = installationsOf(model.installations(), ToolDescriptor(installInfo).toolId())
            if (sameTool.isEmpty()) {
                // Fall back to the first enabled tool of the channel that is already present
                for (entry in config.entries()) {
                    if (entry.isEnabled()) {
                        val tool = model.findToolByIds(entry.toolId(), entry.channelId())
                        if (tool != null) {
                            installation = tool.installation()
                            break
                        }
                    }
                }
            } else {
                installation = sameTool[0]
            }
        }
        if (installation == null) {
            W8.d(strings[79] + channelJson)
            notifier.showError(
                strings[125] + config.name() + strings[46] + installInfo.a(strings[114]).optString() + strings[112]
            )
            return
        }
        W8.b(strings[18] + path + ' ' + installation.displayText())
        val target = installation
        BackgroundExecutor.execute {
            relocate(listOf(target), listOf(path), taskManager.createTask(path, InstallState.INDETERMINATE))
        }
    }

    fun setToolValues(toolJson: fR, values: fQ) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        lock.withLock {
            settingsStore.update(tool.settingsKey()) { current ->
                SettingsBuilder.fromJson(current).withValues(values).build()
            }
        }
    }

    fun setGlobalValues(values: fQ, key: String) {
        lock.withLock {
            settingsRepository.update { it.withValues(key, values) }
        }
    }

    fun applySettings(toolJson: fR, settings: fR) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[63])
            return
        }
        try {
            settingsStore.save(tool.installation(), settings)
        } catch (e: Throwable) {
            val message = strings[24] + e.message
            notifier.showError(message)
            W8.b(message)
            return
        }
        W8.a(strings[27] + tool.descriptor() + strings[128] + settingsStore)
        val installation = tool.installation()
        BackgroundExecutor.execute { installationListener.onUpdated(installation) }
    }

    fun setToolOption(toolJson: fR, value: String) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        if (!tool.isExternal() && !tool.isBusy()) {
            try {
                settingsStore.update(tool.settingsKey()) { current ->
                    SettingsBuilder.fromJson(current).withOption(value).build()
                }
            } catch (e: Throwable) {
                notifier.showError(strings[45] + e.message)
                W8.b(strings[144] + tool.descriptor() + strings[142] + e.message)
                return
            }
            forEachHook { it.onSettingsChanged(tool) }
        }
    }

    fun updateChannelSettings(toolJson: fR, settings: fR) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        W8.b(strings[154] + tool.descriptor() + strings[30] + settings)
        for (handler in channelSettingHandlers) {
            val key = handler.key()
            val value = settings.a(key)
            if (value == null || value.d()) {
                W8.a(strings[145] + key)
                val errorPrefix = strings[39] + key + ':'
                try {
                    handler.apply(value.asObject(), tool.installation())
                } catch (e: Throwable) {
                    W8.d(e, errorPrefix + e.message)
                }
            }
        }
        fireEvent(ToolboxEvent.CHANNEL_SETTINGS_UPDATED)
    }

    fun runCommand(toolJson: fR, command: ToolCommand) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        ToolCommands.run(tool, command)
    }

    fun runStartupHooks() {
        startupMonitor.markStarted()
        val tools = modelProvider.current().tools()
        if (tools.isEmpty()) {
            return
        }
        W8.b(strings[94])
        for (tool in tools) {
            if (tool.isExternal()) {
                continue
            }
            val task = taskTracker.createTask(tool.installation(), strings[153], InstallState.HIDDEN)
            if (task == null) {
                W8.d(strings[8] + tool.installation() + strings[110])
                continue
            }
            val installation = tool.installation()
            W8.a(strings[60] + installation.installDirectory())
            val succeeded = try {
                forEachHook { it.onStartup(installation) }
                W8.a(strings[116] + installation)
                true
            } catch (e: Throwable) {
                try {
                    W8.d(e, strings[31] + installation + e.message)
                } catch (inner: Throwable) {
                    W8.a(strings[97])
                    task.finish()
                    throw inner
                }
                false
            }
            if (succeeded) {
                W8.a(strings[113])
                task.finish()
            } else {
                W8.a(strings[97])
                task.finish()
            }
        }
        W8.b(strings[91])
    }

    override fun canInstall(descriptor: ToolDescriptor): Boolean {
        return !ToolFilter.isBlocked(descriptor.toolId())
    }

    override fun install(descriptor: ToolDescriptor) {
        val source = try {
            installer.resolveSource(descriptor)
        } catch (e: Throwable) {
            notifier.showError(e.message!!)
            return
        }
        val request = InstallRequest(source, descriptor, null)
        val progress = taskManager.createTask(strings[143], InstallState.INDETERMINATE)
        try {
            applyDefaultSettings(installNew(request, progress), ToolSettings(createObject()), false)
        } catch (e: Throwable) {
            W8.d(e.message!!)
            notifier.showError(e.message!!)
            return
        } finally {
            installer.cleanup()
            progress.finish()
        }
    }

    fun setAutoUpdate(enabled: Boolean) {
        for (installation in installer.installations()) {
            settingsStore.update(installation.settingsKey()) { current ->
                SettingsBuilder.fromJson(current).withAutoUpdate(enabled).build()
            }
        }
    }

    fun applyDefaultSettings(installation: Installation, defaults: ToolSettings, autoUpdate: Boolean) {
        val descriptorDefaults = installation.descriptor().defaultSettings()
        val builder = SettingsBuilder.fromDescriptor(installation.descriptor())
        if (defaults.compareTo(descriptorDefaults) > 0) {
            builder.withSettings(descriptorDefaults)
        }
        val settings = builder.build()
        settingsStore.update(installation.settingsKey()) { _ ->
            SettingsBuilder.fromJson(settings).withAutoUpdate(autoUpdate).build()
        }
    }

    fun post(message: String) {
        installer.submit { notifier.showInfo(message) }
    }

    // Returns true when checks come too often; the backoff doubles up to two hours while throttled.
    private fun isThrottled(): Boolean {
        val now = Instant.now()
        val tooSoon = lastCheck.plusMillis(minCheckIntervalMs + Random().nextInt(100)).isAfter(now)
        val withinBackoff = lastCheck.plusMillis(backoffMs).isAfter(now)
        if (withinBackoff) {
            rapidCheckCount++
        } else if (lastCheck.plusMillis(backoffMs * 5).isBefore(now)) {
            rapidCheckCount = 0
        }
        val throttled = tooSoon || withinBackoff && rapidCheckCount > 3
        lastCheck = now
        backoffMs = if (throttled) {
            minOf(2 * backoffMs, 7200000L) + Random().nextInt(1000)
        } else {
            minCheckIntervalMs * 2 + Random().nextInt(8000)
        }
        return throttled
    }

    private fun forEachHook(block: (InstallHook) -> Unit) {
        for (hook in hooks) {
            try {
                block(hook)
            } catch (e: Throwable) {
                W8.c(e, hook.name() + strings[55] + e.message)
            }
        }
    }

    private fun installNew(request: InstallRequest, progress: ProgressTask, migrating: Boolean = false): Installation {
        W8.b(strings[51] + request.summary())
        val task = taskTracker.attach(request, progress)
        if (task == null) {
            val name = request.descriptor().displayName()
            fail(strings[47] + name + strings[134] + logLocationHint())
        }
        W8.a(strings[12] + request)
        val installation = installer.install(request, task, hooks).first
        W8.a(strings[56] + request + strings[84])
        if (!migrating) {
            forEachHook { it.onInstalled(installation) }
            settingsRepository.update { it.withInstallation(installation) }
        }
        installationListener.onInstalled(installation)
        runInstallActions(installation, progress)
        notifier.showInfo(request.descriptor().displayName() + strings[84])
        return installation
    }

    private fun findByAlias(installations: List<Installation>, alias: String): Installation? {
        for (installation in installations) {
            val json = installation.toJson()
            for (node in json.a(strings[33]).asObject().a(strings[38]).asArray()) {
                if (alias.equals(node.optString(), ignoreCase = true)) {
                    return installation
                }
            }
        }
        return null
    }

    fun resolveInstallation(requester: String, alias: String, channelName: String?): Installation {
        val candidates: MutableList<Installation> = ArrayList()
        if (channelName != null) {
            val model = modelProvider.current()
            for (channel in model.channels()) {
                if (channel.config().name() == channelName) {
                    val json = channel.config().json()
                    val tool = model.findToolByIds(json.a(strings[20]).optString(), json.a(strings[117]).optString())
                    if (tool != null) {
                        candidates.add(tool.installation())
                    }
                }
            }
        }
        candidates.addAll(modelProvider.current().installations())
        val found = findByAlias(candidates, alias)
        if (found != null) {
            W8.a(strings[15] + requester + strings[118] + found.displayText())
            if (channelName != null && candidates[0] == found) {
                return found
            }
            val sameTool = installationsOf(candidates, found.toolId())
            if (sameTool.isNotEmpty()) {
                val preferred = sameTool[0]
                W8.a(strings[131] + preferred.displayText())
                return preferred
            }
            return found
        }
        fail(strings[138] + alias + '\'')
    }

    private fun launchInstallation(installation: Installation, progress: ProgressTask) {
        installer.launch(installation, progress) { Signals.emit(changeEmitter) }
    }

    private fun removeInstallation(installation: Installation, progress: ProgressTask) {
        installer.uninstall(installation, progress)
    }

    private fun relocate(installations: List<Installation>, paths: List<String>, progress: ProgressTask) {
        installer.relocate(installations, progress, paths.map { File(it) }) { Signals.emit(changeEmitter) }
    }

    private fun updateInPlace(
        tool: Tool,
        request: InstallRequest,
        progress: ProgressTask,
        automatic: Boolean,
        forced: Boolean = false
    ) {
        val result = try {
            analytics.reportUpdate(
                strings[53], progress.id(), tool.installation().toolId(), tool.descriptor().version(),
                request.descriptor().version(), forced = forced, automatic = automatic
            )
            installer.install(request, progress, hooks)
        } catch (e: Throwable) {
            if (!progress.isCancelled()) {
                analytics.reportUpdate(
                    strings[26], progress.id(), tool.installation().toolId(), tool.descriptor().version(),
                    request.descriptor().version(), strings[1], forced, automatic
                )
                W8.d(strings[102] + e.message)
                if (automatic) {
                    return
                }
                notifier.showError(e.message!!)
                return
            }
            analytics.reportUpdate(
                strings[99], progress.id(), tool.installation().toolId(), tool.descriptor().version(),
                request.descriptor().version(), strings[104], forced, automatic
            )
            return
        }
        val (installation, stats) = result
        W8.a(strings[83] + request + strings[147])
        settingsStore.update(request.settingsKey()) { current ->
            SettingsBuilder.fromJson(current).withVersion(request.descriptor().version()).build()
        }
        forEachHook { it.onUpdated(installation, tool) }
        installationListener.onUpdated(installation)
        runInstallActions(installation, progress)
        analytics.reportUpdate(
            strings[99], progress.id(), tool.installation().toolId(), tool.descriptor().version(),
            request.descriptor().version(), strings[124], forced, automatic, stats.toString()
        )
        notifier.showInfo(request.descriptor().displayName() + strings[84])
    }

    private fun installWithAnalytics(
        request: InstallRequest,
        progress: ProgressTask,
        source: String,
        background: Boolean = false
    ) {
        try {
            analytics.reportInstall(
                strings[23], progress.id(), request.descriptor().toolId(), source,
                request.descriptor().version(), background
            )
            val installation = installNew(request, progress)
            val settings = SettingsBuilder.fromDescriptor(installation.descriptor()).build()
            try {
                settingsStore.update(request.settingsKey()) { settings }
                analytics.reportInstall(
                    strings[99], progress.id(), request.descriptor().toolId(), source,
                    request.descriptor().version(), background, strings[124]
                )
            } catch (e: Throwable) {
                W8.d(e, strings[5])
            }
        } catch (e: Throwable) {
            W8.d(e, strings[66])
            if (progress.isCancelled()) {
                analytics.reportInstall(
                    strings[99], progress.id(), request.descriptor().toolId(), source,
                    request.descriptor().version(), background, strings[100]
                )
                return
            }
            analytics.reportInstall(
                strings[99], progress.id(), request.descriptor().toolId(), source,
                request.descriptor().version(), background, strings[1]
            )
            notifier.showError(e.message!!)
            return
        } finally {
            installer.cleanup()
        }
    }

    private fun uninstallTool(tool: Tool, progress: ProgressTask, silent: Boolean = false) {
        val installation = tool.installation()
        runUninstallActions(installation, progress)
        forEachHook { it.onUninstalling(installation) }
        try {
            removeInstallation(installation, progress)
        } catch (e: Throwable) {
            W8.c(e, strings[85] + tool.descriptor().displayName() + ' ' + e.message)
            if (!silent) {
                analytics.reportUninstall(tool.toolId(), tool.descriptor().version(), strings[107], tool.isExternal())
            }
            notifier.showError(e.message ?: (strings[43] + tool.descriptor().displayName()))
            return
        }
        settingsRepository.update { it.withoutTool(tool) }
        if (!silent) {
            analytics.reportUninstall(tool.toolId(), tool.descriptor().version(), strings[133], tool.isExternal())
        }
        forEachHook { it.onUninstalled(installation) }
        installationListener.onUninstalled(installation)
    }

    private fun runInstallActions(installation: Installation, progress: ProgressTask) {
        val settings = settingsStore.get(installation.settingsKey())
        val node = settings?.a(strings[57])
        val config = node.asObject()
        val actions = installation.descriptor().installActions()
        runActions(ActionPhase.Install, actions, config, progress, installation)
    }

    private fun runUninstallActions(installation: Installation, progress: ProgressTask) {
        val settings = settingsStore.get(installation.settingsKey())
        val node = settings?.a(strings[50])
        val config = node.asObject()
        val actions = installation.descriptor().uninstallActions()
        runActions(ActionPhase.Uninstall, actions, config, progress, installation)
    }

    private fun runActions(
        phase: ActionPhase,
        actions: List<InstallAction>,
        config: fR,
        progress: ProgressTask,
        installation: Installation
    ) {
        for (declared in actions) {
            var action = declared
            // Skip actions whose configured switch differs from their default
            if (hasJsonField(config, action.key())) {
                val actionConfig = config.a(action.key()).asObject()
                if (!jsonFlagEquals(actionConfig.a(strings[126]), action.enabledByDefault())) {
                    W8.b(
                        "$phase" + strings[98] + action.key() + strings[127] +
                            (if (action.enabledByDefault()) strings[75] else strings[29])
                    )
                    continue
                }
            }
            if (action.showsProgress()) {
                progress.setText(action.progressText(), false)
            }
            val tempDir = Files.createTempDirectory(strings[135]).toFile()
            var prepared = true
            for (hook in hooks) {
                try {
                    action = hook.beforeAction(phase, installation, action, tempDir)
                } catch (e: Throwable) {
                    W8.d(e, strings[136] + e.message)
                    prepared = false
                    if (action.isRequired()) {
                        throw e
                    }
                }
            }
            try {
                if (!prepared) {
                    W8.c(strings[11] + action.key() + strings[78])
                } else {
                    for (step in action.commands()) {
                        var command = step
                        for (hook in hooks) {
                            command = hook.beforeCommand(phase, installation, action, command, tempDir)
                        }
                        try {
                            if (command.executable().isEmpty()) {
                                installer.processRunner(installation)
                                    .run(command.arguments(tempDir.path), true, true, command.environment())
                            } else {
                                val file = File(command.executable())
                                val executable = if (!file.isAbsolute) installation.installDirectory().resolve(file) else file
                                ProcessLauncher.launch(
                                    executable,
                                    command.arguments(tempDir.path),
                                    installation.installDirectory(),
                                    command.environment()
                                )
                            }
                        } catch (e: Throwable) {
                            W8.b(strings[105] + action.key() + ' ' + e.message)
                            if (action.isRequired()) {
                                throw e
                            }
                        } finally {
                            for (hook in hooks) {
                                hook.afterCommand(phase, installation, action, command, tempDir)
                            }
                        }
                    }
                }
            } finally {
                for (hook in hooks) {
                    hook.afterAction(phase, installation, action, tempDir)
                }
                tempDir.deleteRecursively()
            }
        }
    }

    fun updateTool(
        tool: Tool,
        request: InstallRequest,
        progress: ProgressTask,
        automatic: Boolean,
        forced: Boolean = false
    ) {
        try {
            W8.a(strings[2] + request)
            if (request.descriptor().toolId() == tool.toolId()) {
                updateInPlace(tool, request, progress, automatic)
                return
            }
            analytics.reportUpdate(
                strings[23], progress.id(), tool.installation().toolId(), tool.descriptor().version(),
                request.descriptor().version(), forced = forced, automatic = automatic
            )
            val versionIndex = settingsRepository.current().versionIndex(tool.toolId(), tool.channelId())
            val installation = installNew(request, progress, true)
            forEachHook { it.onMigrated(installation, tool) }
            val previousSettings = settingsStore.get(tool.settingsKey())
            if (previousSettings != null && !isJsonEmpty(previousSettings)) {
                W8.b(strings[7])
                settingsStore.set(installation.settingsKey(), previousSettings)
            } else {
                applyDefaultSettings(installation, ToolSettings(createObject()), settingsRepository.current().autoUpdate())
            }
            uninstallTool(tool, progress, true)
            settingsRepository.update { it.withVersionIndex(installation, versionIndex) }
            analytics.reportUpdate(
                strings[99], progress.id(), request.descriptor().toolId(), tool.descriptor().version(),
                request.descriptor().version(), strings[124], forced, automatic
            )
        } catch (e: Throwable) {
            if (request.descriptor().toolId() != tool.toolId()) {
                if (!progress.isCancelled()) {
                    analytics.reportUpdate(
                        strings[99], progress.id(), tool.installation().toolId(), tool.descriptor().version(),
                        request.descriptor().version(), strings[1], forced, automatic
                    )
                    return
                }
                analytics.reportUpdate(
                    strings[99], progress.id(), tool.installation().toolId(), tool.descriptor().version(),
                    request.descriptor().version(), strings[100], forced, automatic
                )
            }
            return
        } finally {
            installer.cleanup()
            Signals.emit(changeEmitter)
            progress.finish()
        }
    }

    private fun applyTargetVersion(tool: Tool, descriptor: ToolDescriptor) {
        val errorPrefix = strings[146]
        try {
            val installation = tool.installation()
            W8.b(strings[68] + descriptor.buildNumber())
            val settings = tool.settings()
            val builder = SettingsBuilder.fromJson(settings)
            builder.withVersion(descriptor.version())
            val updated = builder.build()
            settingsStore.update(installation.settingsKey()) { updated }
            analytics.reportVersionChange(installation.toolId(), tool.descriptor().version(), descriptor.version())
        } catch (e: Throwable) {
            W8.d(e, errorPrefix + e.message)
        }
    }
}
