package com.jetbrains.toolbox

/**
 * How an install of a build into its directory ended ([PatchInstaller.install]).
 */
enum class Platform2 {
    /** The build is in place. */
    SUCCEEDED,

    /** The directory already holds the same build: nothing was done. */
    ALREADY_HERE,

    /** The build could not be put in place; [UpdateRequest.name] says why. */
    FAILED,
}
