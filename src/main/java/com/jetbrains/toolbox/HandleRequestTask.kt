package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Installs the product that the window sends back in [request] ([UriRouter2.handleRequest]).
 */
internal class HandleRequestTask(private val router: UriRouter2, private val request: ObjectNode) : () -> Unit {
    override fun invoke() {
        router.install(ProductInfo(request))
    }
}
