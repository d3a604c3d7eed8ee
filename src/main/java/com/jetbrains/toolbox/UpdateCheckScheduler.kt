/*
 * Schedules and runs automatic update checks. The constructor subscribes an ActionTriggerHandler
 * to the trigger source. registerListener runs a StartupUpdateCheck through the app controller,
 * and runTimedCheck runs a TimerResetAction the same way. These helper classes reach the private
 * state through the companion accessors. lock guards currentTask: while currentTask is set,
 * scheduleTimer does nothing, until the task is reset through setCurrentTask. checkForUpdates
 * either installs a pending update or starts update tasks for tools that have updates.
 */
package com.jetbrains.toolbox

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.random.Random
import org.tinylog.kotlin.Logger

public class UpdateCheckScheduler(
  private val updateManager: UpdateManager,
  private val environment: SettingsFile,
  private val appController: AppController,
  private val tasks: AppStore,
  private val taskRegistry: TaskRegistry,
  private val productSource: ProductSource,
  triggerSource: StateSource,
  private val intervalCheckDisabled: () -> Boolean,
  private val initialDelayBeforeTimerStart: Long = 5 * 60 * 1000L,
  private val intervalBetweenTimerRuns: Long = 30 * 60 * 1000L
) {
  private var currentTask: TimerTask? = null

  init {
    // Kotlin runs initializers in textual order, so lock and autoUpdateCheckTimer are not yet set
    // while subscribe runs.
    triggerSource.observable.subscribe(ActionTriggerHandler(this))
  }

  private val lock = ReentrantLock()
  /**
   * A java.util.Timer runs all of its scheduled tasks on one background thread, named here from
   * the string table.
   */
  private val autoUpdateCheckTimer: Timer = Timer(strings[15])

  private fun registerListener() {
    appController.runWithModel(strings[12], StartupUpdateCheck(this))
  }

  private fun checkForUpdates(context: CheckRequest, progressCallback: ProgressController) {
    // The work below runs only when intervalCheckDisabled() returns true. Otherwise the method
    // only writes a debug line.
    if (intervalCheckDisabled()) {
      // A pending update, when updates are enabled in the current settings, takes priority. It is
      // installed, and no per-tool tasks are started in this run.
      if (updateManager.hasPendingUpdate() && environment.currentState().isUpdateEnabled()) {
        updateManager.installPending(true)
        return
      }
      for (entry in productSource.getState().entries) {
        if (entry.hasUpdate()) {
          val update = entry.createDescriptor()
          if (update != null) {
            val tool = entry.selectedRef
            val toolName = tool.name
            Logger.debug(strings[2] + toolName + strings[1] + tool.version)
            // Skips a tool that already has a registered task, so repeated checks do not start
            // duplicate tasks. An entry that reports an update but gives no descriptor is also
            // skipped.
            if (taskRegistry.findForItem(tool) == null) {
              val task = taskRegistry.registerForItem(tool, progressCallback)
              // If registration fails, the warning names any task found for the tool. The return
              // then ends the whole loop, so the remaining tools wait for a later check.
              if (task == null) {
                Logger.warn(strings[11] + toolName + strings[10] + taskRegistry.findForItem(tool)?.title)
                return
              }
              appController.updateTool(entry, update, task, true)
            }
          }
        }
      }
      return
    }
    Logger.debug(strings[7])
  }

  private fun scheduleTimer() {
    lock.lock()
    try {
      if (currentTask != null) {
        Logger.debug(strings[4])
        return
      }
      // Random delay between the two configured bounds
      val randomDelay: Long = Random.nextLong(initialDelayBeforeTimerStart, intervalBetweenTimerRuns)
      // Shows the delay in minutes and seconds. For example, 754321 ms gives 754321 / 60000 = 12
      // minutes and 754321 % 60000 / 1000 = 34 seconds.
      Logger.debug(strings[14] + randomDelay / 60000 + strings[6] + randomDelay % 60000 / 1000 + 's')
      val task: TimerTask = UpdateCheckTask(this)
      autoUpdateCheckTimer.schedule(task, randomDelay)
      // Set while the lock is held, so a concurrent scheduleTimer call sees the task and returns
      // early.
      currentTask = task
    } finally {
      lock.unlock()
    }
  }

  /** Runs the check the timer was set for, with the current model; a new timer may be set after it. */
  internal fun runTimedCheck() {
    appController.runWithModel(strings[12], TimerResetAction(this))
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Accessors used by the startup callback, the settings listener and the timer task.
    @JvmStatic
    fun getLock(scheduler: UpdateCheckScheduler): ReentrantLock = scheduler.lock

    @JvmStatic
    fun setCurrentTask(scheduler: UpdateCheckScheduler, task: TimerTask?) {
      scheduler.currentTask = task
    }

    @JvmStatic
    fun checkForUpdates(scheduler: UpdateCheckScheduler, context: CheckRequest, progressCallback: ProgressController) {
      scheduler.checkForUpdates(context, progressCallback)
    }

    @JvmStatic
    fun registerListener(scheduler: UpdateCheckScheduler) {
      scheduler.registerListener()
    }

    @JvmStatic
    fun getUpdateManager(scheduler: UpdateCheckScheduler): UpdateManager = scheduler.updateManager

    @JvmStatic
    fun getEnvironment(scheduler: UpdateCheckScheduler): SettingsFile = scheduler.environment

    @JvmStatic
    fun getIntervalCheckDisabled(scheduler: UpdateCheckScheduler): () -> Boolean = scheduler.intervalCheckDisabled

    @JvmStatic
    fun scheduleTimer(scheduler: UpdateCheckScheduler) {
      scheduler.scheduleTimer()
    }

    @JvmStatic
    fun getProductSource(scheduler: UpdateCheckScheduler): ProductSource = scheduler.productSource

    @JvmStatic
    fun getTasks(scheduler: UpdateCheckScheduler): AppStore = scheduler.tasks

    // Decodes the class's string table from its two encoded segments.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      // Has eighteen slots. Unlike the first segment, the second segment starts with a piece
      // length of 18 and a key of 84.
      val table = arrayOfNulls<String>(18)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 12
      var key = 41
      var index = -1
      var lastSegment = false
      while (true) {
        index++
        table[count++] = decode(key, toChars(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          // The character after a piece holds the next piece's length.
          chunk = data[index].code
          continue
        }
        if (lastSegment) {
          break
        }
        lastSegment = true
        data = ""
        length = data.length
        chunk = 18
        key = 84
        index = -1
      }
      return table as Array<String>
    }

    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      // A one-character piece gets an extra fixed XOR before unmasking.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x64).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // Each character is XORed with the segment key xor the mask for its position % 7.
        val mask = when (index % 7) {
          0 -> 101
          1 -> 31
          2 -> 77
          3 -> 107
          4 -> 90
          5 -> 124
          else -> 100
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
