package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.SessionManager

/** Starts the user account's session: its sign-in client, and the accounts stored before. */
internal class SchedulerStartTask(private val sessions: SessionManager) : () -> Unit {
    override fun invoke() {
        sessions.createSession()
        sessions.saveState()
    }
}
