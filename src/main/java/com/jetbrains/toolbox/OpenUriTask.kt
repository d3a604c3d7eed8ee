package com.jetbrains.toolbox

/**
 * Opens the products that a link names through [source] ([UriRouter2.openUri]).
 */
internal class OpenUriTask(private val router: UriRouter2, private val source: String) : () -> Unit {
    override fun invoke() {
        router.open(source)
    }
}
