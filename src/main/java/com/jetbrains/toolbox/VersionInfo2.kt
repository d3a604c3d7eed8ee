/*
 * Records a label and a timestamp for a ProductInfo as a data class.
 */
package com.jetbrains.toolbox

import java.time.Instant

data class VersionInfo2(val label: String, val product: ProductInfo, val timestamp: Instant)
