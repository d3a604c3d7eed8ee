/*
 * Adapts update to a function value: invoking it with an action calls update with the captured
 * context.
 */
package com.jetbrains.toolbox

/**
 * Passes the captured context to [ToolboxActionBase.update].
 */
internal class SessionCloseConsumer(private val owner: Context) : (ToolboxActionBase) -> Unit {

  override fun invoke(action: ToolboxActionBase) {
    apply(action)
  }

  fun apply(action: ToolboxActionBase) {
    action.update(owner)
  }
}
