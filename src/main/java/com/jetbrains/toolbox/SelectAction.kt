package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class SelectAction(private val host: Context) : Lambda<Unit>(1), (ToolboxActionBase) -> Unit {

  override fun invoke(p1: ToolboxActionBase) {
    select(p1)
  }

  fun select(action: ToolboxActionBase) {
    action.update(host)
  }
}
