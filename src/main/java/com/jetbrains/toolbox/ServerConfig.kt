package com.jetbrains.toolbox

/**
 * The update settings of [SettingsStore2.getServerConfig]: whether updates are on, and the timeout in milliseconds.
 */
class ServerConfig(val isUpdateEnabled: Boolean, val timeout: Int)
