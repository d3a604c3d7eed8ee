package com.jetbrains.toolbox

/**
 * The groups of usage events; the statistics definitions allow each group's events under its [id].
 */
enum class ReportGroup {
    EXTENSION_USAGE_GROUP,
    PERFORMANCE_GROUP,
    TOOL_ACTION_GROUP;

    val id: String
        get() = name
}
