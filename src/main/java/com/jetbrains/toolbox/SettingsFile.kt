/*
 * Keeps a settings JSON tree in a file and mirrors it in state. Construction resets to a default
 * tree when the file is missing or empty, then loads it, fills defaults via applyDefaults and
 * writes back when they changed. Each change through mutate or update deep-copies the old root
 * first; setStateIfChanged compares old and new, saves via saveToFile and publishes the pair to
 * history. saveToFile moves one proxy value into the keychain and strips entries before writing.
 * toNode builds a separate display copy that merges pendingItems from setItems and a fixed
 * location section.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.jetbrains.toolbox.keychain.Keychain
import java.io.File
import org.tinylog.kotlin.Logger

@Suppress("KDocMissingDocumentation")
public class SettingsFile(val file: File,
                          private val directoryLocator: DataDirectoryLocator = DataDirectoryLocator(),
                          val keychain: Keychain = Keychain()) : Settings {

  /**
   * Its root is edited in place by mutate blocks, so every before-state compared with it must be a
   * deep copy taken beforehand; otherwise both sides would be the same tree and no change would
   * ever be seen.
   */
  private var state: SettingsStore2 = SettingsStore2()

  /**
   * Written only by setItems and read only by toNode, so it never reaches the file, state or
   * history.
   */
  private var pendingItems: ArrayNode = toJsonArray()
  /**
   * Receives (before, after) pairs from loadFromFile and setStateIfChanged; it must be initialised
   * before init runs, which its position above init ensures.
   */
  private val history = StateHolder<Pair<SettingsStore2, SettingsStore2>>()

  val listeners: ChangeListeners

  val proxyAuthRequests: StateHolder<String>

  val toolMoves: StateHolder<String>

  val toolMoveEnds: StateHolder<Unit>

  val historySource: StateFlow<Pair<SettingsStore2, SettingsStore2>>
    get() = history.subscribable

  val proxyAuthRequestsSource: StateFlow<String>
    get() = proxyAuthRequests.subscribable

  val toolMovesSource: StateFlow<String>
    get() = toolMoves.subscribable

  val toolMoveEndsSource: StateFlow<Unit>
    get() = toolMoveEnds.subscribable

  /**
   * Read under keys[9], a different keychain entry from the keys[11] one that password and
   * saveToFile use.
   */
  val keyName: String
    get() = keychain.read(keys[9])

  /**
   * Example: on Linux, with install path "/r/a/inst" and root "/r", this gives "/a/inst"; replace
   * removes every occurrence, not just a leading one.
   */
  private val pathPrefix: String
    get() = if (PlatformInfo2.isLinux) {
      AppPaths.installDirPath.replace(AppPaths.rootDir.absolutePath, "")
    } else AppPaths.installDirPath

  /**
   * Falls back to the locator's directory only when the custom flag is on but no custom directory
   * is stored; the result can still be null.
   */
  val effectiveDirectory: String?
    get() {
      if (!state.useCustomDirectory) {
        return null
      }
      return state.getCustomDirectory() ?: directoryLocator.directory
    }

  /**
   * resetState goes through update, so the default tree is saved only when it differs from the
   * current state. Any Throwable from resetting or loading is logged and swallowed, leaving state
   * as far as it got, and the four holders below are assigned either way.
   */
  init {
    try {
      if (!file.exists()) {
        Logger.info(file.toString() + keys[13])
        resetState()
      } else if (file.length() == 0L) {
        Logger.info(file.toString() + keys[15])
        resetState()
      }

      loadFromFile()
    } catch (t: Throwable) {
      Logger.warn(t, keys[39])
    }

    listeners = ChangeListeners(this)
    proxyAuthRequests = StateHolder()
    toolMoves = StateHolder()
    toolMoveEnds = StateHolder()
  }

  private fun resetState() {
    update(buildObject(LazyValueWriter))
  }

  public override fun currentState(): SettingsStore2 {
    return state
  }

  /**
   * If block throws, nothing is saved or published, but any edits it already made to state stay in
   * memory.
   */
  fun mutate(block: (SettingsStore2) -> Unit) {
    val previous = SettingsStore2(currentState().root.deepCopy())
    block(state)
    setStateIfChanged(previous)
  }

  /**
   * The old root is copied before being replaced, so the comparison in setStateIfChanged sees the
   * previous tree.
   */
  fun update(root: ObjectNode) {
    val previousRoot = currentState().root.deepCopy()
    state.root = root
    setStateIfChanged(SettingsStore2(previousRoot))
  }

  /** Applies [block] to the settings, as [mutate] does. */
  fun update(block: (SettingsStore2) -> Unit) = mutate(block)

  /** Puts [root] in place of the whole settings, as [update] does. */
  fun replace(root: ObjectNode) = update(root)

  /**
   * Returns the live object; editing its root directly skips saving and history.
   */
  fun current(): SettingsStore2 = currentState()

  /** The settings as the window shows them ([toNode]). */
  fun snapshot(): ObjectNode = toNode()

  /** The certificates and trust store that go with the settings. */
  fun toolSettings(): ChangeListeners = listeners

  /** The proxy of the settings; its password is kept in the keychain ([password]). */
  val proxySettings: ProxySettings
    get() = ProxySettings(state.root.get(keys[34]).asObject().get(keys[1]).asObject())

  /** The proxy password, which [saveToFile] moved from the settings into the keychain. */
  fun password(): String = keychain.read(keys[11])

  /** Each change of the settings: the settings before and after it. */
  fun changes(): StateFlow<Pair<SettingsStore2, SettingsStore2>> = historySource

  /**
   * Same flow as changes.
   */
  fun stateChanges(): StateFlow<Pair<SettingsStore2, SettingsStore2>> = historySource

  /** The proxies (`host:port`) that asked for credentials the settings do not have ([proxyAuthRequests]). */
  fun queryChanges(): StateFlow<String> = proxyAuthRequestsSource

  /** The moves of the tools to another directory ([toolMoves]). */
  fun stringActions(): StateFlow<String> = toolMovesSource

  /** The ends of those moves ([toolMoveEnds]). */
  fun settingsEvents(): StateFlow<Unit> = toolMoveEndsSource

  /**
   * Works on a deep copy, so state is left untouched. The keys[10] proxy entry is blanked when the
   * keychain holds a keys[9] value. keys[43] is filled from the first pending item's keys[12] only
   * when it is empty and items exist. keys[31] is always rebuilt, with "" standing in for a null
   * directory.
   */
  fun toNode(): ObjectNode {
    val root = state.root.deepCopy()
    if (this.keyName.isNotEmpty()) {
      val section = root.get(keys[34]).asObject()
      val proxy = section.get(keys[1]).asObject()
      proxy.put(keys[10], "")
      section.replace(keys[1], proxy)
      root.replace(keys[34], section)
    }

    val itemSection = root.get(keys[3]).asObject()
    val items = pendingItems
    val name = itemSection.get(keys[43]).optString()
    if (name.length == 0 && items.size() > 0) {
      itemSection.put(keys[43], items.first().asObject().get(keys[12]).optString())
    }
    itemSection.replace(keys[6], items)
    root.replace(keys[3], itemSection)

    val directory = directoryLocator.directory
    root.replace(keys[31], createObject(
      keys[37] to true,
      keys[22] to true,
      keys[4] to pathPrefix,
      keys[7] to (directory ?: "")))

    return root
  }

  /**
   * Returns whether root was changed. Removing keys[21] counts as a change whenever keys[19]
   * exists. A present keys[36] stops further work; otherwise keys[28] is rebuilt and keys[27]
   * removed. Example: no locator directory and no keys[30] gives hasLocation false.
   */
  fun applyDefaults(root: ObjectNode): Boolean {
    var changed = false
    if (root.hasKey(keys[19])) {
      root.remove(keys[21])
      changed = true
    }

    if (root.get(keys[36]) != null) {
      return changed
    }

    val existing = root.get(keys[30])
    val hasLocation = directoryLocator.directory != null || existing != null

    root.replace(keys[28], SettingsStore2.customDirectorySection(hasLocation, existing))
    root.remove(keys[27])
    return true
  }

  /**
   * previous wraps the old root without copying, which holds because state.root is replaced by the
   * freshly read tree rather than edited. Read failures are logged and rethrown to init.
   */
  private fun loadFromFile(): ObjectNode {
    val root = try {
      FileStore.readFile(file)
    } catch (t: Throwable) {
      Logger.debug(t, keys[26] + t.message)
      throw t
    }

    val previous = SettingsStore2(currentState().root)
    this.state.root = root
    if (this.applyDefaults(root)) {
      this.state.root = root
      this.saveToFile()
    }

    if (currentState() != previous) {
      this.history.publish(previous to currentState())
    }

    return root
  }

  /**
   * Works on a copy. When keys[8] is present and keys[10] is non-null, its text is written to the
   * keychain only if it differs from the stored value, then dropped from the tree.
   */
  private fun saveToFile() {
    val root = currentState().root.deepCopy()
    val outer = root.get(keys[0]).asObject()
    val inner = outer.get(keys[24]).asObject()
    if (inner.hasKey(keys[8])) {
      val value: JsonNode = inner.get(keys[10])
      if (!value.isNull) {
        val text = value.optString()
        if (text != keychain.read(keys[11])) {
          Logger.trace(keys[33])
          keychain.write(keys[11], text)
        }

        inner.remove(keys[10])
      }

      outer.replace(keys[1], inner)
      root.replace(keys[34], outer)
    }

    root.remove(keys[2])
    if (root.hasKey(keys[29])) {
      val nested = root.get(keys[3]).asObject().get(keys[45])
      if (nested != null) {
        root.replace(keys[3], createObject())
      }
    }

    // state takes the stripped copy, so after a save the in-memory tree matches the written file
    // and lacks the moved keychain value.
    this.state.root = root
    FileStore.writeFormattedFile(this.file, root)
  }

  /**
   * Saving before publishing means subscribers receive the after-state in its stripped, saved
   * form.
   */
  private fun setStateIfChanged(previous: SettingsStore2) {
    if (this.state != previous) {
      this.saveToFile()

      this.history.publish(previous to this.state)
    }
  }

  /**
   * Each entry keeps its keys[23] object only when its keys[17] object is non-empty and lacks
   * keys[38]; otherwise it becomes a new object holding just keys[32] set to keys[23]'s keys[12].
   */
  public fun setItems(items: ObjectNode) {
    pendingItems = toJsonArray(items.map { item ->
      val entry = item.asObject()
      val details = entry.get(keys[23]).asObject()
      val options = entry.get(keys[17]).asObject()
      if (!options.isEmpty() && !options.hasKey(keys[38])) {
        details
      } else {
        createObject(keys[32] to details.get(keys[12]))
      }
    })
  }

  companion object {
    private val keys: Array<String>

    // Builds the key table from two encoded blocks; each block holds length-prefixed chunks.
    init {
      val result = Array(46) { "" }
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 5
      var pos = -1
      var key = 96
      var secondBlock = false
      while (true) {
        pos++
        result[count++] = decodeString(key, splitChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          chunk = data[pos].code
          continue
        }
        if (secondBlock) break
        data = ""
        length = data.length
        chunk = 33
        pos = -1
        key = 40
        secondBlock = true
      }
      keys = result
    }

    /**
     * A one-character chunk is XORed with 0x69 before decoding; longer chunks pass through
     * unchanged.
     */
    private fun splitChars(s: String): CharArray {
      val result = s.toCharArray()

      if (result.size < 2) {
        result[0] = (result[0].code xor 0x69).toChar()
      }

      return result
    }

    /**
     * Each character is XORed with i XOR a mask picked by position mod 7; for example, position 8
     * gives 8 % 7 = 1, so mask 69 is used.
     */
    private fun decodeString(i: Int, v: CharArray): String {
      val l = v.size

      for (j in 0 until l) {
        val c = v[j]
        val mask = when (j % 7) {
          0 -> 105
          1 -> 69
          2 -> 99
          3 -> 92
          4 -> 9
          5 -> 117
          else -> 105
        }

        v[j] = (c.code xor (i xor mask)).toChar()
      }

      return String(v).intern()
    }
  }
}
