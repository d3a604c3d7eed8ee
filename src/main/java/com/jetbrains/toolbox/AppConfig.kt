package com.jetbrains.toolbox

/**
 * The catalog: the products and patches the feeds offer, and an event each time they change.
 */
interface AppConfig {
    val products: List<ProductInfo>
    val addons: List<SettingsHolder>
    val updates: Observable<Unit>

    /** Loads the feeds again; true when the products or patches changed. */
    fun refresh(networkAllowed: Boolean): Boolean
}
