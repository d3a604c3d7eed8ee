package com.jetbrains.toolbox

/**
 * The groups of state events (settings, common states, OS details); the statistics definitions allow each group's
 * events under its [id].
 */
enum class SettingsGroupKind {
    COMMON_STATES_GROUP,
    OS_DETAILS_GROUP,
    SETTINGS_GROUP;

    val id: String
        get() = name
}
