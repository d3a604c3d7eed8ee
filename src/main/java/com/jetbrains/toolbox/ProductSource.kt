package com.jetbrains.toolbox

/**
 * Builds the model snapshot: anew for a trigger, or hands out the last one built.
 */
interface ProductSource {
    fun refresh(trigger: UpdateTrigger): CheckRequest

    fun getState(): CheckRequest
}
