/*
 * Function object that passes its fixed host Context to update on any action given.
 */
package com.jetbrains.toolbox

internal class SelectAction(private val host: Context) : (ToolboxActionBase) -> Unit {

  override fun invoke(action: ToolboxActionBase) {
    select(action)
  }

  fun select(action: ToolboxActionBase) {
    action.update(host)
  }
}
