package com.jetbrains.toolbox

/**
 * The phase in which the feed-declared actions of a tool run, as handed to the hooks of [ToolboxActionBase]
 * ([ToolboxActionBase.resolveState], [ToolboxActionBase.resolveResult], ...).
 */
enum class InstallerContext {
    /** After the tool was installed. */
    Install,

    /** Before the tool is removed. */
    Uninstall,
}
