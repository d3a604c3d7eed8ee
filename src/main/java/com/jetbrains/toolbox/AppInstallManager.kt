/*
 * Installs, removes, launches and batch-updates tool entries, and keeps two sorted lists: entries
 * found in storage, and registry entries with nothing present on disk. install makes sure the
 * storage directory exists, runs PatchInstaller in it, and then reloads the entry from storage.
 * refresh rebuilds both lists and, while holding the lock, publishes a UserConfigState to
 * subscribers only when a list changed. whenReady uses the same lock and the initialized flag to
 * run a callback either at once or after a later published state.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class AppInstallManager(private val storage: CacheManager,
                        private val registry: ProviderSelector,
                        private val settings: SettingsFile,
                        private val config: ModelEvents,
                        private val tracker: UsageTracker) : PluginStorage {

  private val installed = ThreadSafeList<Context>()
  private val available = ThreadSafeList<Context>()
  /**
   * Set by the first refresh, and read or written only inside lock.withLock.
   */
  private var initialized = false
  private val lock = ReentrantLock()

  private val observers = StateHolder<UserConfigState>()
  fun observeState() = observers.subscribable

  internal fun install(ref: ResourceRef, progress: ProgressController,
              actions: List<ToolboxActionBase>): Pair<Context, PatchMode> {

    val id = ref.source.id
    val item = ref.item

    val directory = storage.resolveFile(id, item)
    // The directory is created before PatchInstaller runs, so the installer is given a path that
    // already exists.
    if (!directory.exists()) {
      Logger.debug("${strings[11]}$directory")
      directory.mkdirs()
    }

    val infoFile = Context.metadataFile(directory.path)

    val result = PatchInstaller(item, ref.details, directory, infoFile, progress, settings, actions).install()

    if (result.kind == Platform2.FAILED) {
      fail(result.name)
    }

    val context: Context

    // fail never returns normally: context must be assigned on every path that reaches the return.
    try {
      context = storage.loadEntry(ref.source, directory, item)
    } catch (e: Throwable) {
      fail("${strings[15]}${e.message}", e)
    }

    return context to result.mode
  }

  fun remove(context: Context, progress: ProgressController) {
    Logger.debug("${strings[6]}$context")
    UpdateInstaller(context, progress).install()
  }

  fun launch(context: Context, progress: ProgressController, callback: () -> Unit = {}) {
    Logger.debug("${strings[30]}$context")
    UpdateInstaller2(context, callback,  progress).install()
  }

  fun updateAll(contexts: List<Context>, progress: ProgressController,
                files: List<File>, onEach: (Context) -> Unit) {
    BatchInstaller(contexts, files, onEach, progress).processAll()
  }

  fun createRequest(context: Context) = ToolLauncher(context, config)

  override fun getAvailable() = available.getItems()
  override fun getInstalled() = installed.getItems()

  fun refresh() {

    Logger.trace(strings[10])

    var changed = false
    try {

      val list = storage.listEntries()

      val newList = list.sortedWith(Context.comparator())

      // The list is replaced and a change is flagged only when the sorted contents differ, so a
      // refresh with no changes publishes nothing.
      if (!installed.getItems().areEqualLists(newList)) {
        installed.setItems(newList)
        changed = true
      }

    } catch (e: Throwable) {
      // When listing fails, the list is emptied and this still counts as a change, so subscribers
      // see the empty state.
      installed.clear()
      changed = true
      Logger.warn(e, strings[3])
    }

    try {

      // Keeps only the entries with nothing present on disk.
      val list = registry.findItems()
        .filterNot { context ->
          context.executableFile().exists()
              || PlatformInfo2.isMac && context.installDir.parentFile.resolveChild(strings[20]).exists()
        }

      val newList = list.sortedWith(Context.comparator())

      if (!available.getItems().areEqualLists(newList)) {
        available.setItems(newList)
        changed = true
      }

    } catch (e: Throwable) {
      available.clear()
      changed = true
      Logger.warn(e, strings[27])
    }

    lock.withLock {
      // The state carries true only on the first refresh, because it is built before initialized
      // is set.
      val state = UserConfigState(!initialized)
      initialized = true

      if (changed) {
        Logger.debug(strings[8])
        observers.publish(state)
      } else {
        Logger.trace(strings[4])
      }
    }
  }

  fun allocateDirectory(app: App): CacheRequest {

    val name = app.name
    val installedVersions = getInstalled().filter { context ->
      context.app().name == name
    }.map { it.tag }.toSet()

    // The range 0..30 is inclusive, giving 31 candidate tags made of the fixed prefix plus i. For
    // example, if this app already uses the tags ending in 0 and 1, i = 2 is chosen.
    for (i in 0..30) {
      val dirName = "${strings[12]}$i"
      if (!installedVersions.contains(dirName)) {
        val request = CacheRequest(false, storage.resolveCacheFile(name, dirName), name, dirName)
        // Any leftover content at the chosen path is deleted before the request is returned.
        clean(request)
        return request
      }
    }

    Logger.warn(
      "${strings[14]}${app.displayName}${strings[13]}$installedVersions"
    )
    // Reached only when all 31 candidate tags are already used by installed versions of this app.
    throw Exception(strings[31])
  }

  fun whenReady(callback: () -> Unit) {
    lock.withLock {
      if (initialized) {
        Logger.debug(strings[1])
        callback()
      } else {
        Logger.debug(strings[22])
        // The lateinit handle lets the listener release its own subscription. The listener then
        // calls whenReady again, which rechecks initialized. If publish delivers on the same
        // thread, the reentrant lock lets this nested call take the lock again.
        lateinit var handle: ResourceHandle<UserConfigState>
        handle = observeState().subscribe { handle.release(); whenReady(callback) }
      }
    }
  }

  companion object {
    // Obfuscated string constants, decoded once when the class loads.
    private val strings: Array<String> = decodeTable()

    // Removes whatever is left over in a freshly allocated directory.
    fun clean(request: CacheRequest) {
      // deleteRecursively also succeeds when the directory does not exist.
      request.directory.deleteRecursively()
    }

    private fun decodeTable(): Array<String> {
      val table = ArrayList<String>(33)
      decodeBlob("", 10, 64, table)
      decodeBlob("", 31, 106, table)
      return table.toTypedArray()
    }

    // Each chunk after the first is prefixed by a char holding its length.
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var length = firstLength
      var pos = 0
      while (true) {
        // Chunks are appended in order, so an index into strings counts across both blobs in
        // sequence.
        out += decode(key, blob.substring(pos, pos + length))
        pos += length
        if (pos >= blob.length) return
        // The next chunk's length is read from a char code in the blob.
        length = blob[pos].code
        pos++
      }
    }

    private fun decode(key: Int, chunk: String): String {
      val chars = chunk.toCharArray()
      // A single-char chunk gets an extra XOR before the loop.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4f).toChar()
      }
      for (index in chars.indices) {
        // The mask repeats every 7 characters and is combined with key by XOR.
        val mask = when (index % 7) {
          0 -> 65
          1 -> 63
          2 -> 102
          3 -> 32
          4 -> 127
          5 -> 51
          else -> 79
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
