package com.jetbrains.toolbox

/** A tool's state as the daily states report counts it. */
interface StateEntry {
    val details: Details

    interface Details {
        val isEnabled: Boolean

        /** The directory the user chose for the tool; empty when none. */
        val customPath: String
    }
}
