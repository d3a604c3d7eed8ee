package com.jetbrains.toolbox

/**
 * What a [PluginFilter] makes of a release.
 */
enum class Decision {
    /** The release may be installed. */
    ACCEPTED,

    /** The release is not for this tool, or the filter rules it out. */
    DECLINED,

    /** The release fits, but the user chose to skip it. */
    SKIPPED,
}
