package com.jetbrains.toolbox

internal class SetItemIdAction(
  private val item: ItemEntry
) : (ToolboxActionBase) -> Unit {

  override fun invoke(p1: ToolboxActionBase) {
    applyId(p1)
  }

  fun applyId(action: ToolboxActionBase) {
    val selected = item.selectedRef
    action.update(selected)

    return
  }
}
