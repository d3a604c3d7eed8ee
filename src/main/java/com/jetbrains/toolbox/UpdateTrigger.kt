package com.jetbrains.toolbox

/**
 * What caused an update check. Passive triggers ([WINDOW_SHOWN], [SCHEDULED_UPDATE], [BEFORE_DOWNLOAD]) are skipped
 * shortly after another check.
 */
enum class UpdateTrigger {
    USER_REQUEST,
    WINDOW_SHOWN,
    SCHEDULED_UPDATE,
    BEFORE_DOWNLOAD,
    CONFIG_CHANGED,
    REPOSITORY_CHANGED,
    CACHE_EMPTY,
    CACHE_MISS,
    PROJECT_CHANGED,
    SESSION_RECONNECTED,
    SESSION_DISCONNECTED,
}
