/*
 * Adapts install to a function value: invoking it with an action calls install with the captured
 * context.
 */
package com.jetbrains.toolbox

/**
 * Passes the captured context to [ToolboxActionBase.install].
 */
internal class SessionStopConsumer(private val owner: Context) : (ToolboxActionBase) -> Unit {

  override fun invoke(action: ToolboxActionBase) {
    apply(action)
  }

  fun apply(action: ToolboxActionBase) {
    action.install(owner)
  }
}
