package com.jetbrains.toolbox.interop.settings

/**
 * A message for the window: one encoded envelope, as [InteropBridge.buildTextMessage] and [InteropBridge.buildBinaryMessage]
 * build it.
 */
class OutgoingMessage(val bytes: ByteArray)
