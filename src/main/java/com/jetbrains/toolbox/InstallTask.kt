package com.jetbrains.toolbox

/**
 * Downloads and runs the installer of [product] in the background; [lock] is let go when it is done.
 */
internal class InstallTask(
    private val manager: UpdateManager,
    private val product: ProductInfo,
    private val lock: LockHandle,
    private val local: Boolean,
) : () -> Unit {
    override fun invoke() {
        manager.performInstall(lock, product, local)
    }
}
