package com.jetbrains.toolbox

internal class ActionTriggerHandler(
  internal val scheduler: UpdateCheckScheduler
) : (CheckTrigger) -> Unit {

  override fun invoke(p1: CheckTrigger) {
    handleTrigger(p1)
  }

  fun handleTrigger(trigger: CheckTrigger) {
    val currentState = !UpdateCheckScheduler.getUpdateManager(scheduler).updating.get()
    if (currentState && UpdateCheckScheduler.getEnvironment(scheduler).currentState().isEnabled()) {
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
    val entries = tree.entries
    for (entry in entries) {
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

    return
  }
}
