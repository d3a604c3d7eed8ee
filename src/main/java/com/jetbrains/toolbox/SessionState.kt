package com.jetbrains.toolbox

/**
 * What [SessionManager.stateChannel] tells of the signed-in account: its user details were (re)loaded, or it was
 * signed out.
 */
sealed class SessionState {
    object Connected : SessionState()

    object Disconnected : SessionState()
}
