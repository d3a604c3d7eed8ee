package com.jetbrains.toolbox

/**
 * Why a project list was refreshed: an [ItemStore] publishes it with its new projects, and [ProjectManager] logs it
 * with the merged list.
 */
enum class ChangeEvent {
    /** A rescan was asked for. */
    FORCED_UPDATE,

    /** The installed tools changed. */
    LOCAL_ENTRIES_CHANGED,

    /** The projects' settings changed. */
    PROJECTS_SETTINGS_CHANGED,

    /** The settings' channel changed, which sets the projects' title. */
    THEME_CHANGED,
}
