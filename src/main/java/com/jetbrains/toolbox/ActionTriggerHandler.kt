/*
 * Reacts to an update-check trigger by asking the scheduler's update manager, environment and
 * product source for their state, then either posts a queued action or restarts the scheduler's
 * timer.
 */
package com.jetbrains.toolbox

internal class ActionTriggerHandler(
  internal val scheduler: UpdateCheckScheduler
) : (CheckTrigger) -> Unit {

  override fun invoke(p1: CheckTrigger) {
    handleTrigger(p1)
  }

  fun handleTrigger(trigger: CheckTrigger) {
    val idle = !UpdateCheckScheduler.getUpdateManager(scheduler).updating.get()
    if (idle && UpdateCheckScheduler.getEnvironment(scheduler).currentState().isEnabled()) {
      // User requests and window showings may post a scheduled check and then still fall through
      // to the update scan below, while any other trigger only restarts the timer and returns.
      if (trigger == CheckTrigger.USER_REQUEST || trigger == CheckTrigger.WINDOW_SHOWN) {
        val enabled = UpdateCheckScheduler.getIntervalCheckDisabled(scheduler)()
        if (enabled) {
          ActionQueue.post(ScheduledCheckAction(this))
        }
      } else {
        UpdateCheckScheduler.scheduleTimer(scheduler)
        return
      }
    }

    val tree = UpdateCheckScheduler.getProductSource(scheduler).getState()
    for (entry in tree.entries) {
      if (entry.hasUpdate()) {
        if (trigger == CheckTrigger.USER_REQUEST || trigger == CheckTrigger.WINDOW_SHOWN) {
          ActionQueue.post(UpdatesFoundAction(this, tree))
          return
        } else {
          UpdateCheckScheduler.scheduleTimer(scheduler)
          return
        }
      }
    }
  }
}
