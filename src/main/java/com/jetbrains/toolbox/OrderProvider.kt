package com.jetbrains.toolbox

/** The settings, which keep the order of the tools the user chose. */
typealias OrderProvider = SettingsFile
