/*
 * Rejects any name contained in the shared allowlist instance; all other names pass.
 */
package com.jetbrains.toolbox

class RestrictionFilter : ItemFilter() {
    override fun accepts(name: String) = !Allowlists.instance.contains(name)
}
