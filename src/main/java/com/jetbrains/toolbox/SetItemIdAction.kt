/*
 * When invoked, passes the item's selected reference to the action's update method.
 */
package com.jetbrains.toolbox

internal class SetItemIdAction(
  private val item: ItemEntry
) : (ToolboxActionBase) -> Unit {

  override fun invoke(action: ToolboxActionBase) {
    applyId(action)
  }

  fun applyId(action: ToolboxActionBase) {
    action.update(item.selectedRef)
  }
}
