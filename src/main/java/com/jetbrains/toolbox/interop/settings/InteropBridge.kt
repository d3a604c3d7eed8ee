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
  private val strings: Array<String>

  @JvmStatic
  private val registry: ObjectMapper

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
    registry = ObjectMapper()
    pattern = Regex(strings[17])
  }

  private fun encodeEntry(entry: Pair<String, ObjectNode>): OutgoingMessage {
    val s = strings[10]
    val node = entry.second
    node.put(strings[22], entry.first)
    return this.encodePair("", s, ObjectCodec.serialize(node).toByteArray())
  }

  // Dispatches an incoming envelope by its method name
  @JvmStatic
  suspend fun handleRequest(channel: Channel<OutgoingMessage>, request: Envelope, session: Session) {
    when (request.method()) {
      strings[41] -> session.activate()
      strings[40] -> session.deactivate()
      strings[12] -> session.shutdown()
      strings[47] -> {
        val m = TextPayload()
        request.payload(m)
        session.open(m.text())
      }
      strings[27] -> {
        val m = TextPayload()
        request.payload(m)
        dispatchLines(m.text(), session)
        return
      }
      strings[64] -> {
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
    val s = request.id()
    if (s.endsWith(strings[26])) {
      try {
        throw IllegalStateException(strings[7] + request)
      } catch (ex: Throwable) {
        Logger.info(ex, strings[1] + request + strings[57] + ex.message)
        channel.send(this.buildTextMessage(request.id(), strings[2], ex.message ?: strings[33]))
      }
    }
  }

  private fun dispatchLines(text: String, session: Session) {
    val (_, arguments) = text.split("\n")
    dispatchArgs(pattern.split(arguments, 0), session)
  }

  private fun dispatchArgs(list: List<String>, session: Session) {
    val filtered = list.filter { path ->
      path.length > 0 && path != strings[48] && !path.startsWith("")
    }

    if (filtered.size <= 1 && !list.contains(strings[38])) {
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
    Envelope.addPayloadType(builder, 1.toByte())
    Envelope.addPayload(builder, payloadOffset)
    builder.finish(Envelope.endEnvelope(builder))
    return OutgoingMessage(builder.sizedByteArray())
  }

  @JvmStatic
  fun encodePair(id: String, mimeType: String, data: ByteArray): OutgoingMessage {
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
    Envelope.addPayloadType(builder, 2.toByte())
    Envelope.addPayload(builder, payloadOffset)
    builder.finish(Envelope.endEnvelope(builder))
    return OutgoingMessage(builder.sizedByteArray())
  }

  private suspend fun readMessage(channel: Channel<OutgoingMessage>, request: Envelope, session: Session) {
    val m = TextPayload()
    assert(request.payloadType() == 1.toByte()) { strings[11] }
    request.payload(m)
    val json = registry.readTree(m.text())
    try {
      channel.send(this.encodePair(request.id(), strings[49], session.respond(json.requireObject())))
    } catch (ex: Throwable) {
      Logger.info(ex, strings[20] + request + strings[21] + ex.message)
      channel.send(this.buildTextMessage(request.id(), strings[46], ex.message ?: strings[55]))
    }
  }

  private fun loadResourceMessage(envelope: Envelope): OutgoingMessage {
    val payload = TextPayload()
    envelope.payload(payload)
    val path = payload.text()
    return if (path.startsWith(strings[5])) {
      val resource = KeyDecodeCache.getEntry(path)
      if (resource != null)
        this.encodePair(envelope.id(), resource.mimeType, resource.data)
      else
        this.encodePair(envelope.id(), strings[8], ByteArray(0))
    } else {
      val bytes = UiDispatcher::class.java.getResourceAsStream(path)?.use { it.readAllBytes() }
      if (bytes != null) this.encodePair(envelope.id(), this.resolveMimeType(path), bytes) else this.encodePair(envelope.id(), "", ByteArray(0))
    }
  }

  private fun resolveMimeType(path: String): String {
    return when (path.substringAfterLast('.')) {
      strings[25] -> strings[13]
      strings[52] -> strings[35]
      else -> strings[54]
    }
  }

  @JvmStatic
  fun start(options: ArgumentList): InteropHandle {
    val requestFilter = AllOfFilter(ExclusionFilter(), RestrictionFilter())
    val settings = SettingsFile(AppPaths.configDir.resolveChild(strings[42]))
    val products = FileValueStore()
    val feedSettings = InstallInfo(settings)
    val events = AppEvents()
    val windowController = LoggerFactory.createLogger(events)
    val windowState = CacheManager(settings, windowController)
    val connectivity = AppStore()
    val scheduler = SessionManager(connectivity, settings)
    val httpClients = CertificateChainVerifier.get()
    val feedProvider = AppRepository(httpClients, feedSettings.getOrCreateUuid(), connectivity, settings)
    val statistics = UsageTracker(feedSettings.getOrCreateSession(), settings, connectivity)
    val feedCache = FeedCache(feedProvider)
    val downloads = TaskRegistry(connectivity)
    val tools = AppInstallManager(windowState, feedCache, settings, products, statistics)
    val licenseChecker = SettingsSnapshot()
    licenseChecker.logEntries()
    val subscription = FeedSubscription(feedProvider, settings, licenseChecker, strings[31])
    val updateService = UpdateManager(feedProvider, tools, windowState, windowController, connectivity, downloads, settings, licenseChecker, statistics, subscription, events)
    val lockFile = AppPaths.installDir.resolveChild(strings[53])
    val instance = AppInstallerFactory.createInstaller(options, lockFile)
    try {
      if (instance.handleRequest(settings)) {
        Logger.debug(strings[60])
        return this.buildRoot(null)
      }
      instance.applyIfEnabled(settings.currentState().isAutoCheck())
    } catch (e: ToolboxException) {
      Logger.debug(e.message)
      return this.buildRoot(null)
    } catch (e: Throwable) {
      Logger.warn(e, strings[14])
    }

    val activationModule = instance.createOperation(products)
    val notifications = SnapshotHolder()
    val shortcuts = KeyResolver(products)
    val shortcutNotifier = ConflictResolver(notifications, shortcuts)
    val settingsModule = EntryFileWriter(settings, shortcuts, shortcutNotifier)
    val projects = PluginContext(AppPaths.configDir)
    val list = listOf<ToolboxActionBase>(
       activationModule,
       settingsModule,
       ToolboxPluginInstaller(projects, tools),
       CacheSyncer(products, tools, connectivity),
       ItemInstallHandler(tools, EventDispatcher(events))
    )
    val projectIndexer = ItemActions(products, projects)
    val startupTasks = listOf<Handler>(
       Installer(products),
       DefaultHandler(),
       RequestFactory(settings, shortcuts, shortcutNotifier)
    )
    val bundledSource = BundledUpdateSource(BundledIndex())
    val sources = if (PlatformInfo2.supportsToolSources()) listOf<ItemStore>(bundledSource, LocalEntriesStore(tools)) else listOf<ItemStore>(bundledSource)
    val updateSources = ProjectManager(sources, settings)
    val launcher = SnapshotBuilder(settings, products, projects, scheduler)
    val updateController = SnapshotService(notifications, tools, feedProvider, launcher, requestFilter, updateSources, startupTasks)
    val status = SizeTracker()
    updateController.getPendingRequests().subscribe(UpdateStateListener(sources, notifications, updateSources, status))
    settings.changes().subscribe(SourceSettingsListener(updateSources))
    val installQueue = StateSource(tools, feedProvider, updateController, updateSources, products, scheduler)
    val controller = AppController(
       installQueue,
       com.jetbrains.toolbox.instance,
       tools,
       AppPaths,
       HttpDownloader(settings),
       notifications,
       windowController,
       connectivity,
       downloads,
       products,
       settings,
       requestFilter,
       activationModule,
       list,
       projectIndexer,
       startupTasks,
       statistics,
       projectIndexer,
       updateSources
    )
    ItemWatcher(notifications, settingsModule, products, settings, installQueue)
    installQueue.observable.subscribe(QueueChangeListener(windowController, controller))
    connectivity.changes.subscribe(ConnectivityListener(windowController))
    val serviceRunner = UriRouter2(httpClients, settings, connectivity, listOf<Listener>(updateService, controller), windowController)
    val lifecycle = UriRouter(controller, serviceRunner, settings, scheduler, windowController)
    PendingActionReference(UiDispatcher)(SchedulerStartTask(scheduler))
    val session = Session(CommandDispatcher(controller, status, downloads, lifecycle, scheduler, feedSettings, updateSources, instance, JobLog(connectivity), updateService, serviceRunner, statistics, settings, events, options), controller, statistics, events)
    val handle = this.buildRoot(session)
    this.handleRequestRoot(events, session)
    UiDispatcher.post(InitialLoadTask(feedProvider, tools, updateController, controller, settings))
    UpdateCheckScheduler(updateService, settings, controller, connectivity, downloads, updateController, installQueue, { PlatformInfo2.supportsToolSources() })
    scheduler.loginEvents.subscribe(SchedulerEventListener(windowController, events))
    settings.changes().subscribe(SettingsChangeListener(instance, settings, statistics, windowState, tools, controller))
    events.shutdownRequested().subscribe(ShutdownListener(controller, statistics))
    events.windowShown().subscribe(WindowShownListener(statistics))
    if (options.arguments.isNotEmpty()) {
       Logger.debug(strings[56] + options.arguments.joinToString())
       dispatchArgs(options.arguments.toList(), session)
    }

    StartupTimer.finish()
    return handle
  }

  // Shows a tray icon with a menu where the desktop supports status notifier items
  private fun handleRequestRoot(events: AppEvents, session: Session) {
    if (PlatformInfo2.isLinux) {
      try {
        val items = listOf(
           StatusNotifierItem.MenuItem(strings[23], EventsMenuListener(events)),
           StatusNotifierItem.MenuItem(strings[39], SessionMenuListener(session))
        )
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
  fun buildRoot(session: Session?): InteropHandle {
    val du = Channel<OutgoingMessage>(100)
    session?.let { current ->
      current.resourceRequests().subscribe(ResourceRequestForwarder(du))
      current.entryChanges().subscribe(EntryChangeForwarder(du))
    }
    return InteropHandle(session, du)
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
