package com.jetbrains.toolbox

/** The reader of the recent projects that the installed tools list in their own settings folders. */
internal typealias BundledIndex = ObfuscatedDecoder
