/*
 * Routes messages between the Toolbox core and a peer that speaks FlatBuffers `Envelope`s, and
 * wires together all the application services at startup. Every literal it compares or sends comes
 * from a string table that is decoded once in the object's initializer. Incoming requests enter
 * through `handleRequest`, and replies go out through a bounded `Channel<OutgoingMessage>` built
 * by `createHandle`. `start` must run first: it builds the service graph and the `Session`, then
 * returns the handle that pairs that session with the channel.
 */
package com.jetbrains.toolbox.interop.settings

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.flatbuffers.FlatBufferBuilder
import com.jetbrains.toolbox.*
import com.jetbrains.toolbox.AppController
import com.jetbrains.toolbox.AppEvents
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.FeedCache
import com.jetbrains.toolbox.FeedSubscription
import com.jetbrains.toolbox.Session
import com.jetbrains.toolbox.SettingsStore
import com.jetbrains.toolbox.StartupTimer
import com.jetbrains.toolbox.ToolLauncher
import com.jetbrains.toolbox.UiDispatcher
import com.jetbrains.toolbox.UpdateScheduler
import kotlinx.coroutines.channels.Channel
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.IconPixmap
import org.freedesktop.StatusNotifierItem
import org.tinylog.kotlin.Logger
import protocol.BinaryPayload
import protocol.Envelope
import protocol.TextPayload

object InteropBridge {
  /**
   * Holds the decoded string table of 65 entries, indexed by position everywhere in this object;
   * the init block fills it before `pattern` is compiled from entry 17.
   */
  private val strings: Array<String>

  @JvmStatic
  private val mapper: ObjectMapper

  @JvmStatic
  private val pattern: Regex

  init {
    // The string table is stored as length-prefixed entries in two chunks, each with its own key
    val decoded = arrayOfNulls<String>(65)
    var count = 0
    var source = ""
    var sourceLength = "".length
    var entryLength = '/'.code
    var offset = -1
    var key = 122
    var lastChunk = false
    while (true) {
      offset++
      decoded[count++] = decode(key, maskChars(source.substring(offset, offset + entryLength)))
      offset += entryLength
      if (offset < sourceLength) {
        entryLength = source[offset].code
        continue
      }
      if (lastChunk) {
        break
      }
      source = ""
      sourceLength = "".length
      entryLength = '\b'.code
      offset = -1
      key = 40
      lastChunk = true
    }
    strings = decoded as Array<String>
    mapper = ObjectMapper()
    pattern = Regex(strings[17])
  }

  /**
   * Adds the pair's first element to the node under table entry 22, which changes the caller's
   * `ObjectNode`. It then sends the serialized bytes as a binary message with an empty id.
   */
  private fun encodeEntry(entry: Pair<String, ObjectNode>): OutgoingMessage {
    val node = entry.second
    node.put(strings[22], entry.first)
    return this.buildBinaryMessage("", strings[10], ObjectCodec.serialize(node).toByteArray())
  }

  // Dispatches an incoming envelope by its method name
  @JvmStatic
  suspend fun handleRequest(channel: Channel<OutgoingMessage>, request: Envelope, session: Session) {
    // Method names map to session calls. The first four cases fall through to `handleRequestTail`;
    // the last three return early so that check is skipped.
    when (request.method()) {
      strings[41] -> session.activate()
      strings[40] -> session.deactivate()
      strings[12] -> session.shutdown()
      strings[47] -> {
        val payload = TextPayload()
        request.payload(payload)
        session.open(payload.text())
      }
      strings[27] -> {
        val payload = TextPayload()
        request.payload(payload)
        dispatchLines(payload.text(), session)
        return
      }
      strings[64] -> {
        // Handled on the UI dispatcher instead of in this coroutine; the reply goes out later
        // through the same channel.
        UiDispatcher.post(ChannelRequestTask(channel, request))
        return
      }
      strings[32] -> {
        readMessage(channel, request, session)
        return
      }
    }

    this.handleRequestTail(channel, request, session)
  }

  private suspend fun handleRequestTail(channel: Channel<OutgoingMessage>, request: Envelope, session: Session) {
    // Only ids ending in table entry 26 get a reply here. The exception is thrown and caught at
    // once so that `Logger.info` records a stack trace, and its message becomes the text payload
    // of the reply.
    if (request.id().endsWith(strings[26])) {
      try {
        throw IllegalStateException(strings[7] + request)
      } catch (ex: Throwable) {
        Logger.info(ex, strings[1] + request + strings[57] + ex.message)
        channel.send(this.buildTextMessage(request.id(), strings[2], ex.message ?: strings[33]))
      }
    }
  }

  private fun dispatchLines(text: String, session: Session) {
    // The destructuring reads the second line only. Text without a newline gives a one-element
    // list, and `component2` then throws `IndexOutOfBoundsException`. Later lines are ignored.
    val (_, arguments) = text.split("\n")
    // A limit of 0 means no limit on the number of pieces in Kotlin's `Regex.split`.
    dispatchArgs(pattern.split(arguments, 0), session)
  }

  private fun dispatchArgs(arguments: List<String>, session: Session) {
    val filtered = arguments.filter { path ->
      path.length > 0 && path != strings[48] && !path.startsWith("")
    }

    // Unless entry 38 appears among the raw arguments, at most one remaining entry leads to a
    // single outbox message instead of opening paths.
    if (filtered.size <= 1 && !arguments.contains(strings[38])) {
      session.outbox().publish(this.buildTextMessage(strings[58], strings[59], ""))
    } else {
      // The first remaining entry is skipped
      for (path in filtered.drop(1)) {
        session.open(path.replace("", ""))
      }
    }
  }

  @JvmStatic
  fun buildTextMessage(id: String, method: String, payload: String): OutgoingMessage {
    // FlatBuffers forbids creating strings while a table is being built, so all three strings are
    // created before `startTextPayload`. The payload table is also finished before
    // `startEnvelope`.
    val builder = FlatBufferBuilder()
    val idOffset = builder.createString(id)
    val methodOffset = builder.createString(method)
    val textOffset = builder.createString(payload)
    TextPayload.startTextPayload(builder)
    TextPayload.addText(builder, textOffset)
    val payloadOffset = TextPayload.endTextPayload(builder)
    Envelope.startEnvelope(builder)
    Envelope.addId(builder, idOffset)
    Envelope.addMethod(builder, methodOffset)
    // Union tag 1 marks a `TextPayload`; `readMessage` asserts this tag before it reads the
    // payload as text.
    Envelope.addPayloadType(builder, 1.toByte())
    Envelope.addPayload(builder, payloadOffset)
    builder.finish(Envelope.endEnvelope(builder))
    return OutgoingMessage(builder.sizedByteArray())
  }

  @JvmStatic
  fun buildBinaryMessage(id: String, mimeType: String, data: ByteArray): OutgoingMessage {
    val builder = FlatBufferBuilder()
    val mimeTypeOffset = builder.createString(mimeType)
    val dataOffset = builder.createByteVector(data)
    BinaryPayload.startBinaryPayload(builder)
    BinaryPayload.addMimeType(builder, mimeTypeOffset)
    BinaryPayload.addData(builder, dataOffset)
    val payloadOffset = BinaryPayload.endBinaryPayload(builder)
    val idOffset = builder.createString(id)
    val methodOffset = builder.createString(strings[49])
    Envelope.startEnvelope(builder)
    Envelope.addId(builder, idOffset)
    Envelope.addMethod(builder, methodOffset)
    // Union tag 2 marks a `BinaryPayload`, matching the table built above.
    Envelope.addPayloadType(builder, 2.toByte())
    Envelope.addPayload(builder, payloadOffset)
    builder.finish(Envelope.endEnvelope(builder))
    return OutgoingMessage(builder.sizedByteArray())
  }

  private suspend fun readMessage(channel: Channel<OutgoingMessage>, request: Envelope, session: Session) {
    val payload = TextPayload()
    // `assert` only checks when the JVM runs with assertions enabled; otherwise the payload is
    // read as text regardless.
    assert(request.payloadType() == 1.toByte()) { strings[11] }
    request.payload(payload)
    // Parse errors here come before the `try`, so they propagate to the caller and produce no
    // error reply. Only failures from `requireObject` or `session.respond` produce the text reply.
    val json = mapper.readTree(payload.text())
    try {
      channel.send(this.buildBinaryMessage(request.id(), strings[49], session.respond(json.requireObject())))
    } catch (ex: Throwable) {
      Logger.info(ex, strings[20] + request + strings[21] + ex.message)
      channel.send(this.buildTextMessage(request.id(), strings[46], ex.message ?: strings[55]))
    }
  }

  private fun loadResourceMessage(envelope: Envelope): OutgoingMessage {
    val payload = TextPayload()
    envelope.payload(payload)
    val path = payload.text()
    // Paths with the prefix in entry 5 are served from `KeyDecodeCache`. A cache miss returns an
    // empty body with the MIME type from entry 8.
    return if (path.startsWith(strings[5])) {
      val resource = KeyDecodeCache.getEntry(path)
      if (resource != null)
        this.buildBinaryMessage(envelope.id(), resource.mimeType, resource.data)
      else
        this.buildBinaryMessage(envelope.id(), strings[8], ByteArray(0))
    } else {
      // `Class.getResourceAsStream` resolves names not starting with '/' relative to
      // `UiDispatcher`'s package. A missing resource gives an empty body and an empty MIME type.
      val bytes = UiDispatcher::class.java.getResourceAsStream(path)?.use { it.readAllBytes() }
      if (bytes != null) this.buildBinaryMessage(envelope.id(), this.resolveMimeType(path), bytes) else this.buildBinaryMessage(envelope.id(), "", ByteArray(0))
    }
  }

  private fun resolveMimeType(path: String): String {
    // `substringAfterLast` returns the whole path when it has no dot, so such paths fall to the
    // default entry 54.
    return when (path.substringAfterLast('.')) {
      strings[25] -> strings[13]
      strings[52] -> strings[35]
      else -> strings[54]
    }
  }

  @JvmStatic
  fun start(options: ArgumentList): InteropHandle {
    // Builds the service graph in dependency order. Each constructor receives instances created
    // before it, so reordering these lines can reference values not yet built.
    val requestFilter = AllOfFilter(ExclusionFilter(), RestrictionFilter())
    val settings = SettingsFile(AppPaths.configDir.resolveChild(strings[42]))
    val products = FileValueStore()
    val installInfo = InstallInfo(settings)
    val events = AppEvents()
    val notifier = LoggerFactory.createNotifier(events)
    val cacheManager = CacheManager(settings, notifier)
    val appStore = AppStore()
    val sessions = SessionManager(appStore, settings)
    val certificateVerifier = CertificateChainVerifier.get()
    val feedProvider = AppRepository(certificateVerifier, installInfo.getOrCreateUuid(), appStore, settings)
    val statistics = UsageTracker(installInfo.getOrCreateSession(), settings, appStore)
    val externalInstalls = FeedCache(feedProvider)
    val taskRegistry = TaskRegistry(appStore)
    val tools = AppInstallManager(cacheManager, externalInstalls, settings, products, statistics)
    val licenseChecker = SettingsSnapshot()
    licenseChecker.logEntries()
    val subscription = FeedSubscription(feedProvider, settings, licenseChecker, strings[31])
    val updateService = UpdateManager(feedProvider, tools, cacheManager, notifier, appStore, taskRegistry, settings, licenseChecker, statistics, subscription, events)
    val lockFile = AppPaths.installDir.resolveChild(strings[53])
    val installer = AppInstallerFactory.createInstaller(options, lockFile)
    try {
      // When the installer reports the request handled, or throws `ToolboxException`, startup
      // stops. The handle returned then has no session and its channel has no forwarders. Any
      // other failure is logged and startup continues.
      if (installer.handleRequest(settings)) {
        Logger.debug(strings[60])
        return this.createHandle(null)
      }
      installer.applyIfEnabled(settings.currentState().isAutoCheck())
    } catch (e: ToolboxException) {
      Logger.debug(e.message)
      return this.createHandle(null)
    } catch (e: Throwable) {
      Logger.warn(e, strings[14])
    }

    val activationModule = installer.createOperation(products)
    val snapshots = SnapshotHolder()
    val keyResolver = KeyResolver(products)
    val conflictResolver = ConflictResolver(snapshots, keyResolver)
    val entryFileWriter = EntryFileWriter(settings, keyResolver, conflictResolver)
    val pluginContext = PluginContext(AppPaths.configDir)
    val actions = listOf<ToolboxActionBase>(
       activationModule,
       entryFileWriter,
       ToolboxPluginInstaller(pluginContext, tools),
       CacheSyncer(products, tools, appStore),
       ItemInstallHandler(tools, EventDispatcher(events))
    )
    val itemActions = ItemActions(products, pluginContext)
    val handlers = listOf<Handler>(
       Installer(products),
       DefaultHandler(),
       RequestFactory(settings, keyResolver, conflictResolver)
    )
    val bundledSource = BundledUpdateSource(BundledIndex())
    val sources = if (PlatformInfo2.supportsToolSources()) listOf<ItemStore>(bundledSource, LocalEntriesStore(tools)) else listOf<ItemStore>(bundledSource)
    val projectManager = ProjectManager(sources, settings)
    val snapshotBuilder = SnapshotBuilder(settings, products, pluginContext, sessions)
    val snapshotService = SnapshotService(snapshots, tools, feedProvider, snapshotBuilder, requestFilter, projectManager, handlers)
    val sizeTracker = SizeTracker()
    // These subscriptions are registered before the session exists, so they are in place for
    // events raised during the first load below.
    snapshotService.getPendingRequests().subscribe(UpdateStateListener(sources, snapshots, projectManager, sizeTracker))
    settings.changes().subscribe(SourceSettingsListener(projectManager))
    val stateSource = StateSource(tools, feedProvider, snapshotService, projectManager, products, sessions)
    val controller = AppController(
       stateSource,
       com.jetbrains.toolbox.instance,
       tools,
       AppPaths,
       HttpDownloader(settings),
       snapshots,
       notifier,
       appStore,
       taskRegistry,
       products,
       settings,
       requestFilter,
       activationModule,
       actions,
       itemActions,
       handlers,
       statistics,
       itemActions,
       projectManager
    )
    ItemWatcher(snapshots, entryFileWriter, products, settings, stateSource)
    stateSource.observable.subscribe(QueueChangeListener(notifier, controller))
    appStore.changes.subscribe(ConnectivityListener(notifier))
    val linkHandler = UriRouter2(certificateVerifier, settings, appStore, listOf<Listener>(updateService, controller), notifier)
    val uriRouter = UriRouter(controller, linkHandler, settings, sessions, notifier)
    // The object built from `UiDispatcher` is invoked right away with the scheduler start task.
    PendingActionReference(UiDispatcher)(SchedulerStartTask(sessions))
    val session = Session(CommandDispatcher(controller, sizeTracker, taskRegistry, uriRouter, sessions, installInfo, projectManager, installer, JobLog(appStore), updateService, linkHandler, statistics, settings, events, options), controller, statistics, events)
    // Builds the handle before the tray icon and the initial load, so resource and entry events
    // from the session already reach the channel.
    val handle = this.createHandle(session)
    this.showTrayIcon(events, session)
    UiDispatcher.post(InitialLoadTask(feedProvider, tools, snapshotService, controller, settings))
    UpdateCheckScheduler(updateService, settings, controller, appStore, taskRegistry, snapshotService, stateSource, { PlatformInfo2.supportsToolSources() })
    sessions.loginEvents.subscribe(SchedulerEventListener(notifier, events))
    settings.changes().subscribe(SettingsChangeListener(installer, settings, statistics, cacheManager, tools, controller))
    events.shutdownRequested().subscribe(ShutdownListener(controller, statistics))
    events.windowShown().subscribe(WindowShownListener(statistics))
    // Command-line arguments are dispatched last, once the session and all listeners exist.
    if (options.arguments.isNotEmpty()) {
       Logger.debug(strings[56] + options.arguments.joinToString())
       dispatchArgs(options.arguments.toList(), session)
    }

    // Marks the end of the timed startup just before the live handle is returned.
    StartupTimer.finish()
    return handle
  }

  // Shows a tray icon with a menu where the desktop supports status notifier items
  private fun showTrayIcon(events: AppEvents, session: Session) {
    // Only runs on Linux. An icon-loading failure reaches the outer catch and is only logged. A
    // failure to create the item also publishes `trayUnavailable`, so listeners can react.
    if (PlatformInfo2.isLinux) {
      try {
        val items = listOf(
           StatusNotifierItem.MenuItem(strings[23], EventsMenuListener(events)),
           StatusNotifierItem.MenuItem(strings[39], SessionMenuListener(session))
        )
        // One pixmap per size; each resource name is entry 29, then the size, then entry 9.
        val sizes = arrayOf(16, 22, 24, 32, 48, 64)
        val icons = sizes.map { size ->
           IconPixmap.fromImage(size, size, Session::class.java.getResourceAsStream(strings[29] + size + strings[9]))
        }

        try {
           val item = StatusNotifierItem(strings[34], strings[24], IStatusNotifierItem.Category.ApplicationStatus, icons, items)
           item.onActivate(TrayListener(events))
           Logger.debug(strings[30] + item)
        } catch (ex: Throwable) {
           Logger.debug(ex, strings[62])
           events.trayUnavailable().publish(Unit)
        }
      } catch (ex: Throwable) {
         Logger.warn(ex, strings[18])
      }
    }
  }

  @JvmStatic
  fun createHandle(session: Session?): InteropHandle {
    // Capacity 100: `send` suspends once 100 messages are waiting for the peer to read.
    val channel = Channel<OutgoingMessage>(100)
    // A null session leaves the channel with no forwarders; only direct replies to requests are
    // sent on it.
    session?.let { current ->
      current.resourceRequests().subscribe(ResourceRequestForwarder(channel))
      current.entryChanges().subscribe(EntryChangeForwarder(channel))
    }
    return InteropHandle(session, channel)
  }

  @JvmStatic
  fun loadResource(envelope: Envelope): OutgoingMessage {
    return loadResourceMessage(envelope)
  }

  @JvmStatic
  fun encodeEntryMessage(entry: Pair<String, ObjectNode>): OutgoingMessage {
    return encodeEntry(entry)
  }

  @JvmStatic
  private fun maskChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 4).toChar()
    }

    return chars
  }

  @JvmStatic
  private fun decode(size: Int, cArray: CharArray): String {
    for (i in cArray.indices) {
      val mask = when (i % 7) {
        0 -> 116
        1 -> 6
        2 -> 19
        3 -> 79
        4 -> 93
        5 -> 64
        else -> 4
      }
      cArray[i] = (cArray[i].code xor (size xor mask)).toChar()
    }

    return String(cArray).intern()
  }
}
