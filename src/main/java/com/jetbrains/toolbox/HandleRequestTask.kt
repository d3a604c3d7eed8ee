package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Installs the product that the window sends back in [request] ([UriRouter2.handleRequest]).
 */
internal class HandleRequestTask(private val router: UriRouter2, private val request: fR) : () -> Unit {
    override fun invoke() {
        router.install(ProductInfo(request))
    }
}
