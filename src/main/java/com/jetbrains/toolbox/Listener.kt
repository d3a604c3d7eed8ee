package com.jetbrains.toolbox

/**
 * Installs a product that a link asks for, where it is the one that installs it.
 */
interface Listener {
    fun canInstall(product: ProductInfo): Boolean

    fun install(product: ProductInfo)
}
