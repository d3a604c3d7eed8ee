/*
 * Callback that calls cleanUp(owner) on each ToolboxActionBase it receives, passing the File
 * captured at construction.
 */
package com.jetbrains.toolbox

import java.io.File

internal class SetFlagAction(private val owner: File) : (ToolboxActionBase) -> Unit {
    override fun invoke(action: ToolboxActionBase) {
        applyTo(action)
    }

    fun applyTo(action: ToolboxActionBase) {
        action.cleanUp(owner)
    }
}
