package com.jetbrains.toolbox

/**
 * Offers the window a product that a link named ([UriRouter2.observeState]); the window sends it back to have it
 * installed ([UriRouter2.handleRequest]).
 */
internal class ClearStateHandler(private val dispatcher: CommandDispatcher) : (ProductInfo) -> Unit {
    override fun invoke(product: ProductInfo) {
        dispatcher.storeSetting(TOPIC, product.withSignature().deepCopy())
    }

    private companion object {
        const val TOPIC = "linkedProduct"
    }
}
