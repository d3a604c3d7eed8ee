/*
 * Coordinates downloading and launching an installer while letting only one run at a time.
 * startInstall checks the target name with TargetChecker, takes the updating flag through
 * tryAcquireLock and submits an InstallTask carrying the LockHandle. performInstall downloads
 * through AppInstallManager and hands the result to runInstaller, which builds the arguments and
 * launches it. refreshState replaces the UpdateState, whose app marks a pending update, and
 * publishes a request to getUpdates subscribers when the settings change.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.tinylog.kotlin.Logger

class UpdateManager(
    private val config: AppConfig,
    internal val downloader: AppInstallManager,
    private val fileLocator: CacheManager,
    private val notifier: Notifier,
    internal val taskFactory: AppStore,
    internal val taskRegistry: TaskRegistry,
    private val channelProvider: SettingsFile,
    private val environment: SettingsSnapshot,
    private val usageTracker: UsageTracker,
    private val stateFactory: ConfigStore,
    private val cleanupHandler: CleanupHandler,
) : Listener {
    /**
     * Kotlin runs this block before the property initializers declared below it, so updateFlows,
     * updating and state are assigned only after these three subscriptions are made.
     */
    init {
        config.updates.subscribe(ConfigChangeHandler(this))

        channelProvider.historySource.subscribe(ChannelChangeHandler(this))

        downloader.observeState().subscribe(DownloadChangeHandler(this))
    }

    private val updateFlows = Publisher<ObjectNode>()

    /**
     * tryAcquireLock sets this and LockHandle.release clears it, both by compare-and-exchange, so
     * two callers cannot both win.
     */
    internal val updating = AtomicBoolean(false)

    private val state = AtomicReference(
        UpdateState(
            false,
            null,
            createObject()
        )
    )

    companion object {
        private val strings: Array<String> = decodeStrings()

        val checker = TargetChecker()

        // The string table is stored XOR-encoded in two chunked blocks, each with its own key.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(47)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = '\u000e'.code
            var pos = -1
            var key = 2
            // Two blocks are decoded in turn: the first with key 2 and a first chunk of 14 chars,
            // then the second with key 8 and a first chunk of 11. The loop stops when the end of
            // the key-8 block is reached, and within a block the char after each chunk gives the
            // next chunk's length.
            while (true) {
                pos++
                decoded[count++] = decode(key, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (key == 8) {
                    break
                }
                data = ""
                length = "".length
                chunk = '\u000b'.code
                pos = -1
                key = 8
            }
            return decoded as Array<String>
        }

        private fun prepare(
            value: String,
        ): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        private fun decode(
            key: Int,
            chars: CharArray,
        ): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 79
                    1 -> 49
                    2 -> 118
                    3 -> 52
                    4 -> 27
                    5 -> 37
                    else -> 30
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun getUpdates(): Observable<ObjectNode> {
        return updateFlows.subscribable
    }

    fun installPending(
        silent: Boolean,
    ) {
        if (!hasPendingUpdate()) {
            return
        }

        // State is read again here, so a refresh after hasPendingUpdate can leave app null. That
        // case is traced and, unless silent, shown to the user.
        val product = state.get().app
        if (product == null) {
            Logger.trace(strings[35])
            if (!silent) {
                notifyError(strings[24])
            }
            return
        }
        startInstall(product, silent)
    }

    fun createRequest(): ObjectNode {
        val node = state.get().settings.toObject()
        // The object from toObject gets the current updating flag added, so each request shows
        // whether an install is running.
        node.put(strings[11], updating.get())
        return node
    }

    fun hasPendingUpdate(): Boolean {
        return state.get().app != null
    }

    override fun canInstall(
        product: ProductInfo,
    ): Boolean {
        return checker.matchesTarget(product.name)
    }

    override fun install(
        product: ProductInfo,
    ) {
        startInstall(product, false)
    }

    internal fun performInstall(
        lock: LockReleaser,
        targetApp: ProductInfo,
        local: Boolean,
    ) {
        val progress = taskFactory.createTask(strings[40], InstallState.INDETERMINATE)
        val cacheFile = fileLocator.resolveCacheFile(strings[33], strings[23])
        val cacheRequest = CacheRequest(
            false,
            cacheFile,
            strings[41],
            strings[32]
        )
        val remote = ResourceRef(
                cacheRequest,
                targetApp,
            null
            )
        usageTracker.reportToolActionFlag(strings[34], progress.digits, targetApp.channel, local)
        try {
            val downloaded = downloader.install(remote, progress, emptyList()).first

            runInstaller(lock, downloaded, local)
        } catch (e: Throwable) {
            Logger.warn(e, strings[31] + targetApp.version + strings[36])
            // While the task is still running, one usage event is reported and the method returns
            // without a user notice. Otherwise a second event is reported and the error is shown,
            // using a fixed string when the exception has no message.
            if (progress.isRunning()) {
                usageTracker.reportExtensionUsage(
                    strings[27],
                    progress.digits,
                    targetApp.channel,
                    strings[44],
                    local
                )
                return
            }
            usageTracker.reportExtensionUsage(strings[19], progress.digits, targetApp.channel, strings[20], local)
            notifyError(e.message ?: strings[39])
        } finally {
            // Runs on every exit, including the return inside catch, so the lock and the progress
            // task are released after both success and failure.
            lock.release()
            progress.release()
        }
    }

    private fun startInstall(
        targetApp: ProductInfo,
        silent: Boolean,
    ) {
        if (!checker.matchesTarget(targetApp.name)) {
            notifyError(strings[22])
            return
        }
        val handle = tryAcquireLock()
        if (handle == null) {
            Logger.trace(strings[6])
            if (!silent) {
                notifyError(strings[17])
            }
            return
        }
        TaskRunner.submit(InstallTask(this, targetApp, handle, silent))
    }

    private fun runInstaller(
        lock: LockReleaser,
        downloaded: Context,
        local: Boolean,
    ) {
        Logger.trace(strings[28])
        val launcher = downloader.createRequest(downloaded)
        // A null launcher stops here: the failure is traced and shown with the downloaded version,
        // and the lock is released.
        if (launcher == null) {
            Logger.trace(strings[13] + downloaded + strings[5])
            notifyError(strings[18] + downloaded.version)
            lock.release()
            return
        }

        val pid = getCurrentPid()
        // The base arguments end with this process's id. When PlatformInfo2.isMac is true,
        // strings[7] and the canonical install root are appended.
        val args = listOf(
            strings[37],
            strings[16],
            strings[0],
            pid.toString()
        )
        val finalArgs = if (PlatformInfo2.isMac) {
            val installRoot = AppPaths.installRoot
            Logger.debug(strings[2] + installRoot)
            args + strings[7] +
                installRoot.getCanonicalPath()
        } else {
            args
        }

        // After a successful launch, cleanupHandler runs. Any throwable from the launch or the
        // cleanup is logged and shown, and it releases the lock.
        try {
            launcher.runWithOptions(finalArgs)
            Logger.debug(strings[14])
            cleanupHandler.cleanup()
        } catch (e: Throwable) {
            Logger.debug(e, strings[10] + e.message)
            notifyError(e.message ?: strings[8])
            lock.release()
        }
    }

    private fun getCurrentPid(): Long {
        return ProcessHandle.current().pid()
    }

    private fun notifyError(
        msg: String,
    ) {
        notifier.showError(strings[12] + msg)
    }

    private fun tryAcquireLock(): LockHandle? {
        // compareAndExchange returns the previous value, so false means this call switched the
        // flag to true and now owns it.
        val wasUpdating = updating.compareAndExchange(false, true)
        if (!wasUpdating) {
            return LockHandle(this)
        }
        return null
    }

    internal fun refreshState() {
        // The old settings are captured before the swap, so an update is published only when they
        // differ from the new ones.
        val old = state.get().settings.toObject()
        state.set(stateFactory.create())
        if (old != state.get().settings) {
            updateFlows.publish(createRequest())
        }
    }
}
