/*
 * Rejects any name that the update checker reports as matching its target.
 */
package com.jetbrains.toolbox

class ExclusionFilter : ItemFilter() {
    override fun accepts(name: String) = !UpdateManager.checker.matchesTarget(name)
}
