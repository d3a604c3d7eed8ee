package com.jetbrains.toolbox

import java.io.File

abstract class ToolboxActionBase {

    abstract val name: String

    /**
     * Resolves the result of an operation.
     *
     * @param phase the phase the hook runs in
     * @param from context
     * @param installRequest channel configuration
     * @param result operation result
     * @param path installation path
     * @return the result to use, by default [result]
     */
    open fun resolveResult(phase: InstallerContext, from: Context, installRequest: ChannelConfig, result: ResourceLocator, path: File): ResourceLocator {
        return result
    }

    /**
     * Resolves the channel configuration for an operation.
     *
     * @param phase the phase the hook runs in
     * @param from context
     * @param installRequest channel configuration
     * @param path installation path
     * @return the configuration to use, by default [installRequest]
     */
    open fun resolveState(phase: InstallerContext, from: Context, installRequest: ChannelConfig, path: File): ChannelConfig {
        return installRequest
    }

    /**
     * @param phase the phase the hook runs in
     * @param from context
     * @param installRequest channel configuration
     * @param path installation path
     */
    open fun onState(phase: InstallerContext, from: Context, installRequest: ChannelConfig, path: File) {}

    /**
     * @param phase the phase the hook runs in
     * @param from context
     * @param installRequest channel configuration
     * @param result operation result
     * @param path installation path
     */
    open fun onResult(phase: InstallerContext, from: Context, installRequest: ChannelConfig, result: ResourceLocator, path: File) {}

    /**
     * Prepare context for installation
     *
     * @param context the context which would need to be initialized
     */
    open fun prepare(context: Context) {}

    /**
     * @param from Install operation context
     */
    open fun beforeInstall(from: Context) {}

    /**
     * Perform an installation in a given context.
     *
     * @param from Install target Context
     */
    open fun install(from: Context) {}

    /**
     * Perform an update in a given context.
     *
     * @param from Context to update
     */
    open fun update(from: Context) {}

    /**
     * Perform an installation in a given context while the source is different than target install path.
     *
     * @param into Install operation target location
     * @param from Install operation context
     */
    open fun installFrom(into: Context, from: Context) {}

    /**
     * Install time cleanup operation.
     *
     * @param path Install path
     */
    open fun cleanUp(path: File) {}

    /**
     * Uninstall operation.
     *
     * @param pkgContext Context of target application
     */
    open fun uninstall(pkgContext: Context) {}
}
