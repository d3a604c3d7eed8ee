package com.jetbrains.toolbox

// includingPreview is accepted but not stored
internal class UpdateRequest(
    val kind: Platform2,
    val name: String = "",
    val mode: PatchMode = PatchMode.NO_PATCHES,
    includingPreview: Boolean = true,
)
