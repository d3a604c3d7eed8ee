package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * What [UpdateManager] knows about an update of this program.
 *
 * @property checked Whether the catalog has been looked at.
 * @property app The release to update to, or null when there is none.
 * @property settings The state as the window shows it.
 */
data class UpdateState(val checked: Boolean, val app: ProductInfo?, val settings: ObjectNode)
