package com.jetbrains.toolbox

/** Refreshes the update state of [manager] when the installed tools change. */
internal class DownloadChangeHandler(private val manager: UpdateManager) : (UserConfigState) -> Unit {
    override fun invoke(state: UserConfigState) {
        manager.refreshState()
    }
}
