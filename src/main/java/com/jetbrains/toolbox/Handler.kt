package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * One part of the settings shown for an installed tool: reports the part for an installation and applies the
 * value the user sent back.
 */
interface Handler {
    /** The key the part is shown under. */
    fun getName(): String

    /** The part for [context], or null when the installation has none. */
    fun buildResult(context: Context): ObjectNode?

    /** Applies [value], sent back for the part, to [context]. */
    fun execute(value: ObjectNode, context: Context)
}
