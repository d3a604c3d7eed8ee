package com.jetbrains.toolbox.entry

/**
 * The `ToolboxPump` interface defines communication between the JVM and the native host.
 */
interface ToolboxPump {

  /**
   * Receives a message sent by the native host.
   */
  fun onMessageFromNative(msg: ByteArray)

  /**
   * Waits for the next message from the JVM to the native host.
   */
  fun waitForMessageFromJVM(): ByteArray?

  /**
   * Returns the bytes of the resource at the given url.
   */
  fun getResource(url: String): ByteArray

  fun shouldExitAfterInit(): Boolean
}
