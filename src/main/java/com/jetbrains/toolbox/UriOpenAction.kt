package com.jetbrains.toolbox

/**
 * Completes the sign-in that the browser hands back through [uri]; a failure is shown to the user.
 */
internal class UriOpenAction(private val router: UriRouter, private val uri: String) : () -> Unit {
    override fun invoke() {
        try {
            UriRouter.navigatorOf(router).activate(uri)
        } catch (e: Throwable) {
            UriRouter.notifierOf(router).showError(e.message ?: e.toString())
        }
    }
}
