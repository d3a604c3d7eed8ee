package com.jetbrains.toolbox

/**
 * Whether an install went through patches from the previous build, and how that went ([PatchInstaller.update]).
 */
enum class PatchMode {
    /** No patches were offered: the whole build was downloaded. */
    NO_PATCHES,

    /** The patches were applied. */
    SUCCEEDED,

    /** A patch could not be downloaded: the whole build was downloaded instead. */
    FAILED_DOWNLOAD,

    /** The patches did not apply: the whole build was downloaded instead. */
    FAILED,
}
