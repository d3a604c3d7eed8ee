package com.jetbrains.toolbox

import java.io.File

internal class SetFlagAction(private val owner: File) : (ToolboxActionBase) -> Unit {
    override fun invoke(p1: ToolboxActionBase) {
        applyTo(p1)
    }

    fun applyTo(action: ToolboxActionBase) {
        action.cleanUp(owner)
    }
}
