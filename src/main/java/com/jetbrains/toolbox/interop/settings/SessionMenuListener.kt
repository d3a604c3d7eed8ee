package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.Session

/** The tray menu's entry to quit was picked: the program closes. */
internal class SessionMenuListener(private val session: Session) : () -> Unit {
    override fun invoke() {
        session.shutdown()
    }
}
