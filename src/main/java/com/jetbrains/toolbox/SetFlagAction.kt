package com.jetbrains.toolbox

internal class SetFlagAction(private val owner: FlagUpdater) : (ToolboxActionBase) -> Unit {
    override fun invoke(p1: ToolboxActionBase) {
        applyTo(p1)
    }

    fun applyTo(action: ToolboxActionBase) {
        action.setFlag(owner.flag)
    }
}
