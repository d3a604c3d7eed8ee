package com.jetbrains.toolbox

internal class ActionTriggerHandler(
  private val scheduler: UpdateCheckScheduler
) : (CheckTrigger) -> Unit {

  override fun invoke(p1: CheckTrigger) {
    handleTrigger(p1)
  }

  fun handleTrigger(trigger: CheckTrigger) {
    val currentState = scheduler.state.isActive()
    if (currentState && scheduler.settings.current().isEnabled()) {
      if (trigger == CheckTrigger.USER_REQUEST || trigger == CheckTrigger.WINDOW_SHOWN) {
        val enabled = scheduler.enabled()
        if (enabled) {
          ActionQueue.post(ScheduledCheckAction(this))
        }
      } else {
        scheduler.scheduleTimer()
        return
      }
    }

    val tree = scheduler.source.check()
    val entries = tree.items()
    for (entry in entries) {
      if (entry.hasUpdate()) {
        if (trigger == CheckTrigger.USER_REQUEST || trigger == CheckTrigger.WINDOW_SHOWN) {
          ActionQueue.post(UpdatesFoundAction(this, tree))
        } else {
          scheduler.scheduleTimer()
          return
        }
      }
    }

    return
  }
}
