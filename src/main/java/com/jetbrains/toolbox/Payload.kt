package com.jetbrains.toolbox

/**
 * Holds the [data] and the associated [mimeType] string.
 */
internal class Payload(
    val data: ByteArray,
    val mimeType: String,
)
