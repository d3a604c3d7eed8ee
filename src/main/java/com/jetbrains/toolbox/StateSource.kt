/*
 * Turns changes from config, repository, model cache, projects and sessions into UpdateTrigger
 * values published on a shared StateHolder, and runs refresh checks for triggers through the
 * Dispatcher. trigger() decides whether a check runs by comparing lastCheck against a 300-second
 * window. runCheck calls processor.refresh and logs the elapsed time using entries from a string
 * table built once in the companion.
 */
package com.jetbrains.toolbox

import java.time.Instant
import org.tinylog.kotlin.Logger

class StateSource(
  private val config: AppInstallManager,
  internal val repository: Repository,
  internal val processor: ProductSource,
  projects: ProjectManager,
  models: ModelEvents,
  sessions: SessionManager,
) {
  init {
    config.observeState().subscribe { value: UserConfigState ->
      if (!value.initial) {
        events.publish(UpdateTrigger.CONFIG_CHANGED)
      }
    }
    repository.observeState().subscribe {
      events.publish(UpdateTrigger.REPOSITORY_CHANGED)
    }
    models.observeCache.subscribe { value: CacheRequest ->
      when {
        // A null read and an empty result both make this true, so a missing cache entry counts as
        // CACHE_EMPTY.
        models.read(value)?.isEmpty != false -> events.publish(UpdateTrigger.CACHE_EMPTY)
        else -> events.publish(UpdateTrigger.CACHE_MISS)
      }
    }
    projects.getUpdates().subscribe {
      events.publish(UpdateTrigger.PROJECT_CHANGED)
    }
    sessions.stateChannel.subscribe { value: SessionState ->
      when (value) {
        is SessionState.Connected -> events.publish(UpdateTrigger.SESSION_RECONNECTED)
        is SessionState.Disconnected -> events.publish(UpdateTrigger.SESSION_DISCONNECTED)
      }
    }
  }

  val events = StateHolder<UpdateTrigger>()
  private var lastCheck: Instant = Instant.now()

  val observable: StateFlow<UpdateTrigger>
    get() = events.subscribable

  fun trigger(trigger: UpdateTrigger) {
    // USER_REQUEST always runs; any other trigger runs here only once lastCheck plus 300 s is no
    // longer after now, e.g. lastCheck at t=0 sends t=299 to the else branch but t=300 here.
    if (trigger == UpdateTrigger.USER_REQUEST || !lastCheck.plusSeconds(STALE_TIME_LIMIT).isAfter(Instant.now())) {
      lastCheck = Instant.now()
      // The submitted task calls dispatch, which submits runCheck as a second Dispatcher task.
      Dispatcher.submit { dispatch(trigger) }
    } else {
      // Still within the stale time limit: passive triggers are skipped, the others still run a check
      if (trigger != UpdateTrigger.WINDOW_SHOWN && trigger != UpdateTrigger.SCHEDULED_UPDATE && trigger != UpdateTrigger.BEFORE_DOWNLOAD) {
        // Leaves lastCheck unchanged, so checks run here do not push back the window.
        dispatch(trigger)
      }
    }
  }

  fun addListener(listener: (request: CheckRequest?) -> Unit) {
    Dispatcher.submit(DownloadAction(this, listener))
  }

  private fun dispatch(trigger: UpdateTrigger) {
    Dispatcher.submit { runCheck(trigger) }
  }

  private fun runCheck(trigger: UpdateTrigger) {
    val runStartTime = System.currentTimeMillis()
    processor.refresh(trigger)
    val elapsed = System.currentTimeMillis() - runStartTime
    Logger.trace("${strings[7]}$elapsed${strings[5]}$trigger")
  }

  companion object {
    private val strings: Array<String?> = unpackStrings()
    private const val STALE_TIME_LIMIT = 300L

    // Unpacks two blobs of length-prefixed chunks; the length of each blob's first chunk is given separately
    private fun unpackStrings(): Array<String?> {
      val table = arrayOfNulls<String>(10)
      var count = 0
      val blobs = arrayOf("", "")
      val firstLengths = intArrayOf(6, 11)
      val keys = intArrayOf(42, 26)
      for (part in blobs.indices) {
        val blob = blobs[part]
        var start = 0
        // The first chunk's length comes from firstLengths; each later chunk's length is the code
        // of the character just before it, which is skipped.
        var length = firstLengths[part]
        while (true) {
          table[count++] = decode(keys[part], prepare(blob.substring(start, start + length)))
          start += length
          if (start >= blob.length) {
            break
          }
          length = blob[start].code
          start++
        }
      }
      return table
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      // A one-character chunk gets an extra xor with 0x31 before decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x31).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles every seven characters and is combined with the blob's key, e.g. index 8
        // uses mask 86 xor key.
        val mask = when (index % 7) {
          0 -> 76
          1 -> 86
          2 -> 26
          3 -> 35
          4 -> 95
          5 -> 77
          else -> 49
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
