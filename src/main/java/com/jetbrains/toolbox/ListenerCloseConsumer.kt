/*
 * Adapts beforeInstall to a function value: invoking it with an action calls beforeInstall with
 * the captured context.
 */
package com.jetbrains.toolbox

/**
 * Passes the captured context to [ToolboxActionBase.beforeInstall].
 */
internal class ListenerCloseConsumer(private val owner: Context) : (ToolboxActionBase) -> Unit {

  override fun invoke(action: ToolboxActionBase) {
    apply(action)
  }

  fun apply(action: ToolboxActionBase) {
    action.beforeInstall(owner)
  }
}
