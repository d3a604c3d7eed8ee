/*
 * Coordinates the app's installed tools, turning requests given as JSON nodes that identify a
 * tool, build or project into launches, installs, updates, rollbacks, uninstalls and settings
 * writes. Most requests look the tool up in the current model snapshot, report failures through
 * the notifier, and hand slow work to BackgroundExecutor or to runWithModel. runWithModel posts a
 * model-check action whose handler later runs a callback with the fresh model and a progress task.
 * Install and update paths share installNew, updateTool and runActions, which call every hook in
 * list order around each step and record outcomes with analytics. State or task changes emit on
 * changeEmitter, which republishes the model as JSON on messages(), and an hourly timer runs
 * updateAll unless isThrottled reports that checks come too often.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.jetbrains.toolbox.process.ProcessLauncher
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import org.tinylog.kotlin.Logger

/**
 * The three members marked override (canInstall, install, showMessage) serve ToolboxAppManager;
 * every other public method is called directly with JSON nodes that are matched against the
 * current model.
 */
class AppController(
    private val stateManager: StateSource,
    private val environment: ToolboxContext,
    internal val installer: AppInstallManager,
    private val directories: AppPaths,
    private val downloader: HttpDownloader,
    internal val modelProvider: SnapshotHolder,
    internal val notifier: Notifier,
    internal val taskManager: AppStore,
    internal val taskTracker: TaskRegistry,
    private val settingsStore: ValueStore,
    internal val settingsRepository: SettingsFile,
    private val toolFilter: ItemFilter,
    private val startupMonitor: StartupMonitor,
    internal val hooks: List<ToolboxActionBase>,
    private val installationListener: InstallationListener,
    private val channelSettingHandlers: List<Handler>,
    internal val analytics: UsageTracker,
    internal val installedRegistry: ItemActions,
    internal val projects: ProjectManager
) : Listener, ToolboxAppManager {
    companion object {
        /**
         * Every log text, user message and JSON key in the class is read from this table by index,
         * and the table is built once when the companion initializes.
         */
        private val strings: Array<String> = loadStrings()

        /**
         * Keeps the input order, so callers that take the first element prefer the earliest
         * installation with that id.
         */
        fun installationsOf(installations: List<Installation>, toolId: String): List<Installation> =
            installations.filter { it.id == toolId }

        // Builds the string table from two length-prefixed, xor-masked blocks.
        private fun loadStrings(): Array<String> {
            // Each decoded chunk fills the next slot in order, so both blocks together must yield
            // exactly as many chunks as there are slots.
            val table = arrayOfNulls<String>(158)
            var index = 0
            var key = 64
            var data = ""
            var chunk = 12
            var pos = -1
            var secondBlock = false
            while (true) {
                // pos starts one before the chunk, so this step skips the length character (or the
                // -1 start) and lands on the chunk's first character.
                pos++
                table[index++] = decode(key, unmask(data.substring(pos, pos + chunk)))
                // After the chunk, pos sits on the next length character, whose code gives the
                // size of the following chunk; for example, with a first chunk of 12, pos moves
                // from 0 to 12 and data[12] holds the next size.
                pos += chunk
                if (pos < data.length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                // Once the first block runs out, the loop restarts on the second block with its
                // own first chunk size and key, and it ends when that block runs out.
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

        /**
         * Each character is xored with the key combined with a mask picked by its index mod 7, so
         * the same seven masks repeat along the chunk; interning makes equal results share one
         * String instance.
         */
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

    /**
     * A daemon timer, so its tasks never keep the JVM alive.
     */
    private val timer = Timer(strings[69], true)
    internal val changeEmitter = EventSource<Unit>()

    init {
        // State changes and changes to the current task both collapse into one Unit event on
        // changeEmitter.
        stateManager.observable.subscribe { Signals.emit(changeEmitter) }
        taskTracker.currentKey().subscribe { Signals.emit(changeEmitter) }
        // One hour in milliseconds; both tasks first run one period after construction, not right
        // away.
        val period = 3600000L
        // This task skips updateAll when isThrottled says the last check was too recent, and each
        // call to isThrottled also updates the throttle state.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (!isThrottled()) {
                    updateAll()
                }
            }
        }, period, period)
        timer.scheduleAtFixedRate(ScheduledUpdateTask(this), period, period)
        // Republishes the whole model as JSON on every change. Kotlin runs initializers in
        // declaration order, so the properties declared below this block are set only after it
        // finishes.
        changes().subscribe { messageEmitter.publish(modelJson()) }
    }

    private val messageEmitter = EventSource<ArrayNode>()
    private val statusEmitter = EventSource<StatusEvent>()
    private val minCheckIntervalMs = 1000L
    /**
     * Counts checks that fall inside the current backoff window; isThrottled resets it after a
     * long enough quiet gap.
     */
    private var rapidCheckCount = 0
    private var lastCheck: Instant = Instant.EPOCH
    private var backoffMs = 0L
    /**
     * Serializes setToolValues and setGlobalValues so their settings writes do not interleave.
     */
    private var lock = ReentrantLock()

    fun changes(): EventStream<Unit> = changeEmitter.subscribable

    fun messages(): EventStream<ArrayNode> = messageEmitter.subscribable

    fun statuses(): EventStream<StatusEvent> = statusEmitter.subscribable

    /**
     * Forwards the trigger to the state source, whose observable drives changeEmitter.
     */
    fun fireEvent(event: UpdateTrigger) {
        stateManager.trigger(event)
    }

    /**
     * The progress task is created here and passed, together with block, to the handler posted
     * with the model-check action; that handler calls block with the fresh model and this progress
     * task.
     */
    fun runWithModel(operation: String, block: (CheckRequest, ProgressTask) -> Unit) {
        val progress = taskManager.createTask(strings[32], InstallState.INDETERMINATE)
        Dispatcher.post(DownloadAction(stateManager, ConnectionResultHandler(this, block, progress)))
    }

    fun modelJson(): ArrayNode = modelProvider.current().toJson(taskTracker)

    fun installationCount(): Int = modelProvider.current().entries.size

    /**
     * The tool is looked up first and then its candidate build; if either lookup fails, a warning
     * is logged, an error is shown and nothing is launched.
     */
    fun launchBuild(toolJson: ObjectNode, buildJson: ObjectNode) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            Logger.warn(strings[40] + toolJson)
            notifier.showError(strings[28])
            return
        }
        val build = tool.findCandidate(buildJson)
        if (build == null) {
            Logger.warn(strings[77] + buildJson)
            notifier.showError(strings[17])
            return
        }
        Logger.debug(strings[34] + build)
        BackgroundExecutor.execute {
            // Each launch gets its own indeterminate progress task, named after the build.
            launchInstallation(build, taskManager.createTask(build.toString(), InstallState.INDETERMINATE))
        }
    }

    fun installVersion(toolJson: ObjectNode, versionJson: ObjectNode) {
        runWithModel(strings[95], ActionRunner(this, toolJson, versionJson))
    }

    fun launch(toolJson: ObjectNode) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        val installation = tool.selectedRef
        Logger.debug(strings[13] + installation)
        // A null task from the tracker stops the launch; the error message points the user to the
        // analytics log path.
        val task = taskTracker.startTask(installation, strings[103], InstallState.INDETERMINATE)
        if (task == null) {
            val name = installation.name
            val message = strings[43] + name + strings[150] + analytics.logPath
            Logger.warn(message + ' ' + installation)
            notifier.showError(message)
            return
        }
        BackgroundExecutor.execute { launchInstallation(tool.selectedRef, task) }
    }

    fun uninstall(toolJson: ObjectNode) {
        // If the fresh model no longer holds the tool, the callback does nothing.
        runWithModel(strings[109]) { model, progress ->
            model.findTool(toolJson)?.let { uninstallTool(it, progress) }
        }
    }

    fun rollback(toolJson: ObjectNode) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        val current = tool.selectedRef
        val builds = tool.candidates
        Logger.debug(strings[21] + tool.selectedRef)
        val active = tool.selectedRef
        val previous = tool.previous
        // A rollback needs at least as many candidate builds as the stored launch count and a
        // previous build; otherwise only a warning and an error message follow.
        if (builds.size >= settingsRepository.currentState().getLaunchCount() && previous != null) {
            val name = current.name
            // current and active both refer to the selected build, so the task tracks the build
            // that is about to be deleted.
            val task = taskTracker.startTask(current, strings[120], InstallState.INDETERMINATE)
            if (task == null) {
                val message = strings[58] + name + strings[150] + analytics.logPath
                Logger.warn(message + builds.first())
                notifier.showError(message)
                analytics.reportToolDetails(tool.selectedRef.id, active.buildNumber, previous.buildNumber, strings[1])
                return
            }
            try {
                // The active build's directory is deleted before the relaunch; on failure the task
                // is released here, because no LaunchTask will take it over.
                active.installDir.deleteRecursively()
            } catch (e: Throwable) {
                Logger.info(strings[56] + active + ' ' + e.message + strings[106])
                notifier.showError(strings[152] + name + ' ' + e.message)
                analytics.reportToolDetails(tool.selectedRef.id, active.buildNumber, previous.buildNumber, strings[1])
                task.release()
                return
            }
            // From here on the task belongs to LaunchTask, which receives the active build, the
            // tool and the previous build.
            BackgroundExecutor.execute(LaunchTask(this, active, task, tool, previous))
            return
        }
        Logger.warn(strings[89])
        notifier.showError(strings[49])
    }

    fun selectUpdate(toolJson: ObjectNode) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        // A null descriptor means no update is offered, so the user gets an error and the settings
        // are not changed.
        val request = tool.createDescriptor(false, installer)
        if (request == null) {
            notifier.showError(strings[93])
            return
        }
        // This only records the target version in the tool's settings; nothing is installed here.
        applyTargetVersion(tool, request.item)
    }

    fun update(toolJson: ObjectNode) {
        // Unlike selectUpdate, this installs the offered update through updateTool with automatic
        // false, so failures are shown to the user; a missing tool or a missing descriptor in the
        // fresh model ends the callback silently.
        runWithModel(strings[14]) { model, progress ->
            model.findTool(toolJson)?.let { tool ->
                tool.createDescriptor(false, installer)?.let { updateTool(tool, it, progress, false) }
            }
        }
    }

    fun forceUpdate(toolJson: ObjectNode) {
        runWithModel(strings[61], ItemInstaller(this, toolJson))
    }

    fun updateAll() {
        Logger.debug(strings[82])
        // Called both on user request and by the hourly timer when isThrottled allows it.
        runWithModel(strings[156], ItemProcessor(this))
    }

    fun changeAutoUpdate(enabled: Boolean) {
        // Writes to every installed build's settings, so the work runs off the caller's thread.
        BackgroundExecutor.execute { setAutoUpdate(enabled) }
    }

    /** Installs the update offered for the tool as a new installation ([InstallAction]). */
    fun installApp(toolJson: ObjectNode) {
        runWithModel(strings[143], InstallAction(this, toolJson))
    }

    /** Installs again the build the tool had before its current one, then removes the current one ([InstallRequestHandler]). */
    fun rollbackApp(toolJson: ObjectNode) {
        runWithModel(strings[120], InstallRequestHandler(this, toolJson))
    }

    /** Requests to show the user a choice, such as an agreement to accept before a build can be installed. */
    internal val serviceState = Publisher<FieldPair>()

    fun valueEvents(): Observable<FieldPair> = serviceState.subscribable

    /** Removes the installation that another build of the tool replaces. */
    internal fun activate(installation: Installation, progress: ProgressTask) {
        removeInstallation(installation, progress)
    }

    internal fun saveMeta(tool: Tool, metadata: ObjectNode) {
        tool.setExtraDataFrom(metadata)
    }

    /** Removes the tool's builds whose version is not among [keep]. */
    internal fun transferFiles(candidates: List<Installation>, keep: List<String>, progress: ProgressTask) {
        for (candidate in candidates) {
            // Versions are compared by exact membership, so an empty keep list removes every
            // candidate.
            if (candidate.version !in keep) {
                removeInstallation(candidate, progress)
            }
        }
    }

    /** Records in the settings of a build installed on request which build it is and whether it updates itself. */
    internal fun updateToVersion(installation: Installation, build: BuildNumber, autoUpdate: Boolean) {
        // Both actions change the same settings entry inside one withEntry call.
        settingsStore.withEntry(installation.provider()) { settings ->
            StoreVersionAction(this, build.value)(settings)
            FlagSetter(autoUpdate)(settings)
        }
    }

    fun openProject(projectJson: ObjectNode, installJson: ObjectNode) {
        val model = modelProvider.current()
        // A project matches only when its snapshot equals the given JSON exactly.
        val project = projects.projects.firstOrNull { it.snapshot() == projectJson }
        if (project == null) {
            Logger.warn(strings[87] + projectJson)
            notifier.showError(strings[141])
            return
        }
        val path = project.path
        // A project whose directory no longer exists is refused before any installation is
        // resolved.
        if (!File(path).exists()) {
            Logger.warn(strings[19] + path)
            notifier.showError(strings[122] + path + strings[35])
            return
        }
        val installInfo = installJson.get(strings[37]).asObject()
        // Resolution order: the selected build of the tool named by the two ids; then an available
        // installation whose install path equals the requested one; then, below, an installation
        // with the same id as the requested app; then the first enabled project entry whose tool
        // is in the model.
        var installation: Installation? = model.findToolByIds(
            installInfo.get(strings[123]).optString(),
            installInfo.get(strings[111]).optString()
        )?.selectedRef ?: installer.getAvailable().firstOrNull { it.installPath == installInfo.get(strings[114]).optString() }
        if (installation == null) {
            // The project's settings are updated only when the requested installation cannot be
            // found directly.
            settingsRepository.mutate(StateApplier(project))
            val sameTool = installationsOf(model.installations(), App(installInfo).name)
            if (sameTool.isEmpty()) {
                // Fall back to the first enabled tool of the project that is already present
                for (entry in project.children) {
                    if (entry.isEnabled) {
                        val tool = model.findToolByIds(entry.name, entry.description)
                        if (tool != null) {
                            installation = tool.selectedRef
                            break
                        }
                    }
                }
            } else {
                installation = sameTool[0]
            }
        }
        if (installation == null) {
            Logger.warn(strings[79] + projectJson)
            notifier.showError(
                strings[125] + project.name + strings[46] + installInfo.get(strings[114]).optString() + strings[112]
            )
            return
        }
        Logger.debug(strings[18] + path + ' ' + installation)
        // DeployTask receives the resolved installation wrapped in an ObjectRef together with the
        // project path.
        val target = Ref.ObjectRef<Installation>().apply { element = installation }
        BackgroundExecutor.execute(DeployTask(this, target, path))
    }

    fun setToolValues(toolJson: ObjectNode, values: ArrayNode) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        // Each value is written through the tool's own settings entry while holding the lock
        // shared with setGlobalValues.
        lock.withLock {
            settingsStore.withEntry(tool.provider, CollectFilteredItems(this, tool, values))
        }
    }

    fun setGlobalValues(values: ArrayNode, key: String) {
        lock.withLock {
            settingsRepository.mutate(EntryWriter(this, key, values))
        }
    }

    fun applySettings(toolJson: ObjectNode, settings: ObjectNode) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[63])
            return
        }
        try {
            // If the write fails, the listener is not told and the error text is both shown and
            // logged.
            settingsStore.writeTo(tool.selectedRef, settings)
        } catch (e: Throwable) {
            val message = strings[24] + e.message
            notifier.showError(message)
            Logger.debug(message)
            return
        }
        Logger.trace(strings[27] + tool.selectedItem + strings[128] + settingsStore)
        val installation = tool.selectedRef
        // The listener hears about the tool's selected build only after its settings are written.
        BackgroundExecutor.execute { installationListener.onUpdated(installation) }
    }

    fun setToolOption(toolJson: ObjectNode, value: String) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        // A locked tool, or a tool whose selected build already has a tracked task, is ignored
        // without any message.
        if (!tool.isLocked && taskTracker.findForItem(tool.selectedRef) == null) {
            try {
                settingsStore.withEntry(tool.provider, SetOptionalValue(value))
            } catch (e: Throwable) {
                notifier.showError(strings[45] + e.message)
                Logger.debug(strings[144] + tool.selectedItem + strings[142] + e.message)
                return
            }
            // After the option is stored, every hook learns about it; a failing hook is logged by
            // forEachPlugin and does not stop the rest.
            forEachPlugin(SetItemIdAction(tool))
        }
    }

    fun updateChannelSettings(toolJson: ObjectNode, settings: ObjectNode) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        Logger.debug(strings[154] + tool.selectedItem + strings[30] + settings)
        // Each handler reads the value stored under its own name; an absent value or an object
        // runs the handler, while any other JSON type skips it.
        for (handler in channelSettingHandlers) {
            val key = handler.getName()
            val value = settings.get(key)
            if (value == null || value.isObject) {
                Logger.trace(strings[145] + key)
                val errorPrefix = strings[39] + key + ':'
                try {
                    handler.execute(value.asObject(), tool.selectedRef)
                } catch (e: Throwable) {
                    // A failing handler is logged and the remaining handlers still run.
                    Logger.warn(e, errorPrefix + e.message)
                }
            }
        }
        // Fires even if every handler failed or was skipped.
        fireEvent(UpdateTrigger.CONFIG_CHANGED)
    }

    fun runCommand(toolJson: ObjectNode, command: ResourceLocator) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        // The command's paths are expanded against the selected build's install path, and its
        // variables become the environment.
        installer.createRequest(tool.selectedRef).runWithOptions(command.expandPaths(tool.selectedRef.installPath), envPairs = command.variables)
    }

    /** Shows the install directory of the tool's current build ([FilePaths.handleExistingFile]). */
    fun showInstallDir(toolJson: ObjectNode, integration: InstallerBase) {
        val tool = modelProvider.current().findTool(toolJson)
        if (tool == null) {
            notifier.showError(strings[139])
            return
        }
        FilePaths.instance.handleExistingFile(tool, integration)
    }

    fun runStartupHooks() {
        // The start is marked before the empty check, so it is recorded even when no tools exist.
        startupMonitor.markStarted()
        val tools = modelProvider.current().entries
        if (tools.isEmpty()) {
            return
        }
        Logger.debug(strings[94])
        for (tool in tools) {
            if (tool.isLocked) {
                continue
            }
            // Each unlocked tool gets a hidden task, so this pass does not show progress; a tool
            // whose task cannot be started is skipped with a warning.
            val task = taskTracker.startTask(tool.selectedRef, strings[153], InstallState.HIDDEN)
            if (task == null) {
                Logger.warn(strings[8] + tool.selectedRef + strings[110])
                continue
            }
            val installation = tool.selectedRef
            Logger.trace(strings[60] + installation.installDir)
            // forEachPlugin already catches hook failures, so this catch sees only errors raised
            // outside the hook calls.
            val succeeded = try {
                forEachPlugin(SessionCloseConsumer(installation))
                Logger.trace(strings[116] + installation)
                true
            } catch (e: Throwable) {
                try {
                    Logger.warn(e, strings[31] + installation + e.message)
                } catch (inner: Throwable) {
                    Logger.trace(strings[97])
                    task.release()
                    throw inner
                }
                false
            }
            // The task is released on both paths; only the trace message differs.
            if (succeeded) {
                Logger.trace(strings[113])
                task.release()
            } else {
                Logger.trace(strings[97])
                task.release()
            }
        }
        Logger.debug(strings[91])
    }

    override fun canInstall(descriptor: ProductInfo): Boolean {
        return toolFilter.accepts(descriptor.name)
    }

    override fun install(descriptor: ProductInfo) {
        val source = try {
            // When no directory can be allocated, the error is shown and no progress task is
            // created.
            installer.allocateDirectory(descriptor)
        } catch (e: Throwable) {
            notifier.showError(e.message ?: e.toString())
            return
        }
        val request = InstallRequest(source, descriptor, null)
        val progress = taskManager.createTask(strings[143], InstallState.INDETERMINATE)
        try {
            // A new install always starts with auto-update off and an otherwise empty settings
            // object.
            applyDefaultSettings(installNew(request, progress), createObject(), false)
        } catch (e: Throwable) {
            Logger.warn(e.message ?: e.toString())
            notifier.showError(e.message ?: e.toString())
            return
        } finally {
            installer.refresh()
            progress.release()
        }
    }

    fun setAutoUpdate(enabled: Boolean) {
        for (installation in installer.getInstalled()) {
            settingsStore.withEntry(installation.provider(), FlagSetter(enabled))
        }
    }

    /** Removes the tools' old builds in the background ([ProcessTargetTask]); [hidden] when no one asked for it. */
    fun removeOldBuilds(hidden: Boolean) {
        BackgroundExecutor.execute(ProcessTargetTask(this, hidden))
    }

    fun applyDefaultSettings(installation: Installation, defaults: ObjectNode, autoUpdate: Boolean) {
        // Mutates the caller's defaults node before writing it.
        FlagSetter(autoUpdate)(defaults)
        settingsStore.write(installation.provider(), defaults)
    }

    /** Opens [uri], a link to a tool ([ProtocolLinkTask]). */
    override fun showMessage(uri: String) = TaskRunner.submit(ProtocolLinkTask(this, uri))

    fun post(message: String) {
        // The message waits until the installer reports it is ready.
        installer.whenReady { notifier.showInfo(message) }
    }

    // Returns true when checks come too often; the backoff doubles up to two hours while throttled.
    internal fun isThrottled(): Boolean {
        val now = Instant.now()
        // tooSoon holds when the last check was under 1000 to 1099 ms ago, because a random jitter
        // is added each call.
        val tooSoon = lastCheck.plusMillis(minCheckIntervalMs + Random().nextInt(100)).isAfter(now)
        val withinBackoff = lastCheck.plusMillis(backoffMs).isAfter(now)
        // A call inside the backoff window counts as rapid; a gap longer than five backoffs resets
        // the count.
        if (withinBackoff) {
            rapidCheckCount++
        } else if (lastCheck.plusMillis(backoffMs * 5).isBefore(now)) {
            rapidCheckCount = 0
        }
        // Example: the first call sees lastCheck at EPOCH, so it is not throttled and backoff
        // becomes 2000 to 9999 ms. A call 500 ms later is tooSoon and throttled, so the backoff
        // roughly doubles. Inside the window without tooSoon, throttling needs a fourth rapid
        // check.
        val throttled = tooSoon || withinBackoff && rapidCheckCount > 3
        lastCheck = now
        backoffMs = if (throttled) {
            minOf(2 * backoffMs, 7200000L) + Random().nextInt(1000)
        } else {
            minCheckIntervalMs * 2 + Random().nextInt(8000)
        }
        return throttled
    }

    internal fun forEachPlugin(block: (ToolboxActionBase) -> Unit) {
        // Hooks run in list order; one hook's failure is logged at info level and the next hook
        // still runs.
        for (hook in hooks) {
            try {
                block(hook)
            } catch (e: Throwable) {
                Logger.info(e, hook.name + strings[55] + e.message)
            }
        }
    }

    internal fun installNew(request: InstallRequest, progress: ProgressTask, migrating: Boolean = false): Installation {
        Logger.debug(strings[51] + request.describe())
        // The task is registered against the request, and fail must not return, because task is
        // used as non-null after it.
        val task = taskTracker.registerForReference(request, progress)
        if (task == null) {
            val name = request.item.displayName
            fail(strings[47] + name + strings[134] + analytics.logPath)
        }
        Logger.trace(strings[12] + request)
        val installation = installer.install(request, task, hooks).first
        Logger.trace(strings[56] + request + strings[84])
        // During a migration from updateTool, the session-stop hooks and the settings notification
        // are skipped; the listener, the install actions and the info message always run.
        if (!migrating) {
            forEachPlugin(SessionStopConsumer(installation))
            settingsRepository.mutate(NotifyConsumer(installation))
        }
        installationListener.onInstalled(installation)
        runInstallActions(installation, progress)
        notifier.showInfo(request.item.displayName + strings[84])
        return installation
    }

    private fun findByAlias(installations: List<Installation>, alias: String): Installation? {
        for (installation in installations) {
            val json = installation.metadata()
            // Reads an array of aliases nested under two keys of each installation's metadata; the
            // first installation in list order with a case-insensitive match wins.
            for (node in json.get(strings[33]).asObject().get(strings[38]).asArray()) {
                if (alias.equals(node.optString(), ignoreCase = true)) {
                    return installation
                }
            }
        }
        return null
    }

    fun resolveInstallation(requester: String, alias: String, projectName: String?): Installation {
        val candidates: MutableList<Installation> = ArrayList()
        // The selected build of each project with this name goes first, so project choices come
        // ahead of all installations in the candidate list.
        if (projectName != null) {
            val model = modelProvider.current()
            for (project in projects.projects) {
                if (project.name == projectName) {
                    val json = project.settings
                    val tool = model.findToolByIds(json.get(strings[20]).optString(), json.get(strings[117]).optString())
                    if (tool != null) {
                        candidates.add(tool.selectedRef)
                    }
                }
            }
        }
        candidates.addAll(modelProvider.current().installations())
        val found = findByAlias(candidates, alias)
        if (found != null) {
            Logger.trace(strings[15] + requester + strings[118] + found)
            // A match that is the project's own first candidate is returned as is.
            if (projectName != null && candidates[0] == found) {
                return found
            }
            // Example: candidates [A1 from the project, B, A1, A2] with the alias found on A2
            // returns A1, the first candidate sharing A2's id.
            val sameTool = installationsOf(candidates, found.id)
            if (sameTool.isNotEmpty()) {
                val preferred = sameTool[0]
                Logger.trace(strings[131] + preferred)
                return preferred
            }
            return found
        }
        // No match among any candidate ends in fail with the alias in the message.
        fail(strings[138] + alias + '\'')
    }

    private fun launchInstallation(installation: Installation, progress: ProgressTask) {
        // The installer's callback emits a change, so listeners refresh once the launch reports
        // back.
        installer.launch(installation, progress) { Signals.emit(changeEmitter) }
    }

    private fun removeInstallation(installation: Installation, progress: ProgressTask) {
        installer.remove(installation, progress)
    }

    private fun updateInPlace(
        tool: Tool,
        request: InstallRequest,
        progress: ProgressTask,
        automatic: Boolean,
        forced: Boolean = false
    ) {
        val result = try {
            // The start is reported before installing, so a failure is always paired with an
            // earlier start event.
            analytics.reportToolActionExtended(
                strings[53], progress.digits, tool.selectedRef.id, tool.selectedItem.version,
                request.item.version, launch = forced, isDefault = automatic
            )
            installer.install(request, progress, hooks)
        } catch (e: Throwable) {
            // A cancelled install is reported with a different outcome and without any user
            // message; a failed one shows an error only when the update was not automatic.
            if (!progress.isCancelled()) {
                analytics.reportToolActionExtended(
                    strings[26], progress.digits, tool.selectedRef.id, tool.selectedItem.version,
                    request.item.version, strings[1], forced, automatic
                )
                Logger.warn(strings[102] + e.message)
                if (automatic) {
                    return
                }
                notifier.showError(e.message ?: e.toString())
                return
            }
            analytics.reportToolActionExtended(
                strings[99], progress.digits, tool.selectedRef.id, tool.selectedItem.version,
                request.item.version, strings[104], forced, automatic
            )
            return
        }
        val (installation, stats) = result
        Logger.trace(strings[83] + request + strings[147])
        // The new version is stored in the settings entry of the request's source once the install
        // succeeds.
        settingsStore.withEntry(request.source, StoreVersionAction(this, request.item.toJson()))
        forEachPlugin(TaskApplier(installation, tool))
        installationListener.onUpdated(installation)
        runInstallActions(installation, progress)
        // The install statistics returned by the installer are added to the success report.
        analytics.reportToolActionExtended(
            strings[99], progress.digits, tool.selectedRef.id, tool.selectedItem.version,
            request.item.version, strings[124], forced, automatic, stats.toString()
        )
        notifier.showInfo(request.item.displayName + strings[84])
    }

    internal fun installWithAnalytics(
        request: InstallRequest,
        progress: ProgressTask,
        source: String,
        background: Boolean = false
    ) {
        try {
            analytics.reportToolActionWithFlag(
                strings[23], progress.digits, request.item.name, source,
                request.item.version, background
            )
            // installNew runs without migrating, so the session-stop hooks and the settings
            // notification also run.
            val installation = installNew(request, progress)
            val settings = createObject()
            try {
                // A fresh empty settings object replaces the source's settings; a failure here is
                // only logged, because the build is already installed.
                settingsStore.write(request.source, settings)
                analytics.reportToolActionWithFlag(
                    strings[99], progress.digits, request.item.name, source,
                    request.item.version, background, strings[124]
                )
            } catch (e: Throwable) {
                Logger.warn(e, strings[5])
            }
        } catch (e: Throwable) {
            Logger.warn(e, strings[66])
            // Cancellation is reported without a user message; any other failure is shown.
            if (progress.isCancelled()) {
                analytics.reportToolActionWithFlag(
                    strings[99], progress.digits, request.item.name, source,
                    request.item.version, background, strings[100]
                )
                return
            }
            analytics.reportToolActionWithFlag(
                strings[99], progress.digits, request.item.name, source,
                request.item.version, background, strings[1]
            )
            notifier.showError(e.message ?: e.toString())
            return
        } finally {
            installer.refresh()
        }
    }

    private fun uninstallTool(tool: Tool, progress: ProgressTask, silent: Boolean = false) {
        val installation = tool.selectedRef
        // Uninstall actions and hooks run before the files are removed, so they can still reach
        // the installation.
        runUninstallActions(installation, progress)
        forEachPlugin(UninstallAction(installation))
        try {
            removeInstallation(installation, progress)
        } catch (e: Throwable) {
            Logger.info(e, strings[85] + tool.selectedItem.displayName + ' ' + e.message)
            if (!silent) {
                analytics.reportToolActionFlag(tool.selectedRef.id, tool.selectedItem.version, strings[107], tool.isLocked)
            }
            notifier.showError(e.message ?: (strings[43] + tool.selectedItem.displayName))
            return
        }
        settingsRepository.mutate(SettingsApplyConsumer(tool))
        // Silent mode, used by updateTool's migration, suppresses only the analytics reports.
        if (!silent) {
            analytics.reportToolActionFlag(tool.selectedRef.id, tool.selectedItem.version, strings[133], tool.isLocked)
        }
        forEachPlugin(SetFlagAction(installation.installDir))
        installationListener.onUninstalled(installation)
    }

    private fun runInstallActions(installation: Installation, progress: ProgressTask) {
        // Per-action switches come from one key of the build's settings; install uses the app's
        // dependencies list, while uninstall below uses its optional dependencies under another
        // key.
        val settings = settingsStore.read(installation.provider())
        val node = settings?.get(strings[57])
        val config = node.asObject()
        val actions = installation.app().dependencies
        runActions(InstallerContext.Install, actions, config, progress, installation)
    }

    private fun runUninstallActions(installation: Installation, progress: ProgressTask) {
        val settings = settingsStore.read(installation.provider())
        val node = settings?.get(strings[50])
        val config = node.asObject()
        val actions = installation.app().optionalDependencies
        runActions(InstallerContext.Uninstall, actions, config, progress, installation)
    }

    private fun runActions(
        phase: InstallerContext,
        actions: List<ChannelConfig>,
        config: ObjectNode,
        progress: ProgressTask,
        installation: Installation
    ) {
        for (declared in actions) {
            var action = declared
            // Skip actions whose configured switch differs from their default
            if (config.hasKey(action.name)) {
                val actionConfig = config.get(action.name).asObject()
                if (actionConfig.get(strings[126]).optBoolean(action.isAutoUpdate) != action.isAutoUpdate) {
                    Logger.debug(
                        "$phase" + strings[98] + action.name + strings[127] +
                            (if (action.isAutoUpdate) strings[75] else strings[29])
                    )
                    continue
                }
            }
            if (action.name.isNotEmpty()) {
                progress.setMessage(action.name, false)
            }
            // Each action gets a fresh temporary directory, which hooks and path expansion use and
            // which is deleted afterwards.
            val tempDir = Files.createTempDirectory(strings[135]).toFile()
            var prepared = true
            for (hook in hooks) {
                try {
                    // Each hook receives the action as changed by the previous hook.
                    action = hook.resolveState(phase, installation, action, tempDir)
                } catch (e: Throwable) {
                    Logger.warn(e, strings[136] + e.message)
                    prepared = false
                    // For a verified action, a hook failure removes the temporary directory and
                    // aborts the whole run; for other actions the steps are skipped but the
                    // onState hooks still run.
                    if (action.isVerified) {
                        tempDir.deleteRecursively()
                        throw e
                    }
                }
            }
            try {
                if (!prepared) {
                    Logger.info(strings[11] + action.name + strings[78])
                } else {
                    for (step in action.entries) {
                        var command = step
                        for (hook in hooks) {
                            // Steps pass through every hook the same way, each hook seeing the
                            // previous hook's result.
                            command = hook.resolveResult(phase, installation, action, command, tempDir)
                        }
                        try {
                            // A step without a name runs through the installer for this build with
                            // paths expanded against the temporary directory; a named step runs
                            // that executable, resolved against the install directory when it is
                            // relative, with the install directory as its working directory.
                            if (command.name.isEmpty()) {
                                installer.createRequest(installation)
                                    .runWithOptions(command.expandPaths(tempDir.path), true, true, command.variables)
                            } else {
                                val file = File(command.name)
                                val executable = if (!file.isAbsolute) installation.installDir.resolve(file) else file
                                ProcessLauncher.launch(
                                    executable,
                                    command.expandPaths(tempDir.path),
                                    installation.installDir,
                                    command.variables
                                )
                            }
                        } catch (e: Throwable) {
                            Logger.debug(strings[105] + action.name + ' ' + e.message)
                            // A failing step stops the run only for a verified action; otherwise
                            // the next step runs.
                            if (action.isVerified) {
                                throw e
                            }
                        } finally {
                            // onResult runs for every attempted step, whether it failed or not.
                            for (hook in hooks) {
                                hook.onResult(phase, installation, action, command, tempDir)
                            }
                        }
                    }
                }
            } finally {
                for (hook in hooks) {
                    hook.onState(phase, installation, action, tempDir)
                }
                tempDir.deleteRecursively()
            }
        }
    }

    internal fun updateTool(
        tool: Tool,
        request: InstallRequest,
        progress: ProgressTask,
        automatic: Boolean,
        forced: Boolean = false
    ) {
        try {
            Logger.trace(strings[2] + request)
            // A request for the same id updates in place; any other id is a migration to a new
            // installation that replaces the old one.
            if (request.item.name == tool.selectedRef.id) {
                updateInPlace(tool, request, progress, automatic)
                return
            }
            analytics.reportToolActionExtended(
                strings[23], progress.digits, tool.selectedRef.id, tool.selectedItem.version,
                request.item.version, launch = forced, isDefault = automatic
            )
            // The old tool's position in the settings is captured before the install so
            // LaunchAction can put the new build in the same place.
            val versionIndex = settingsRepository.currentState().indexOf(tool.selectedRef.id, tool.selectedRef.channel)
            val installation = installNew(request, progress, true)
            forEachPlugin(InstallFromSelectedAction(installation, tool))
            val previousSettings = settingsStore.read(tool.provider)
            // Non-empty settings carry over from the old build; otherwise defaults are written
            // with the global update flag.
            if (previousSettings != null && !previousSettings.isEmpty()) {
                Logger.debug(strings[7])
                settingsStore.write(installation.provider(), previousSettings)
            } else {
                applyDefaultSettings(installation, createObject(), settingsRepository.currentState().isUpdateEnabled())
            }
            // The old build is removed silently, so only this method reports the migration.
            uninstallTool(tool, progress, true)
            settingsRepository.mutate(LaunchAction(installation, versionIndex))
            analytics.reportToolActionExtended(
                strings[99], progress.digits, request.item.name, tool.selectedItem.version,
                request.item.version, strings[124], forced, automatic
            )
        } catch (e: Throwable) {
            // Only migration failures are reported here; updateInPlace reports its own.
            if (request.item.name != tool.selectedRef.id) {
                if (!progress.isCancelled()) {
                    analytics.reportToolActionExtended(
                        strings[99], progress.digits, tool.selectedRef.id, tool.selectedItem.version,
                        request.item.version, strings[1], forced, automatic
                    )
                    Logger.warn(e, strings[102] + e.message)
                    if (!automatic) {
                        notifier.showError(e.message ?: e.toString())
                    }
                    return
                }
                analytics.reportToolActionExtended(
                    strings[99], progress.digits, tool.selectedRef.id, tool.selectedItem.version,
                    request.item.version, strings[100], forced, automatic
                )
            }
            return
        } finally {
            installer.refresh()
            Signals.emit(changeEmitter)
            progress.release()
        }
    }

    private fun applyTargetVersion(tool: Tool, descriptor: ProductInfo) {
        val errorPrefix = strings[146]
        try {
            val installation = tool.selectedRef
            Logger.debug(strings[68] + descriptor.build)
            // A deep copy keeps the tool's in-memory config unchanged while the new version is
            // stored.
            val settings = tool.config.deepCopy()
            StoreVersionAction(this, descriptor.toJson())(settings)
            settingsStore.write(installation.provider(), settings)
            analytics.reportToolAction(installation.id, tool.selectedItem.version, descriptor.version)
        } catch (e: Throwable) {
            // Failures are only logged and the user sees no error.
            Logger.warn(e, errorPrefix + e.message)
        }
    }
}
