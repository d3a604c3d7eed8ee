package com.jetbrains.toolbox

/**
 * The parts of a repository address: `protocol://[user@]host[:port]/path`, the short `[user@]host:path` form (no
 * protocol), or a plain path (no protocol, no host). The path has no leading slash.
 */
class VersionFields(url: String) {
    private val protocol: String
    private val host: String?
    private val port: Int?
    private val path: String?

    init {
        val schemeEnd = url.indexOf("://")
        if (schemeEnd >= 0) {
            protocol = url.substring(0, schemeEnd).lowercase()
            val rest = url.substring(schemeEnd + 3)
            val slash = rest.indexOf('/')
            val authority = (if (slash >= 0) rest.substring(0, slash) else rest).substringAfterLast('@')
            val colon = authority.lastIndexOf(':')
            port = if (colon >= 0) authority.substring(colon + 1).toIntOrNull() else null
            host = (if (port != null) authority.substring(0, colon) else authority).lowercase()
            path = if (slash >= 0) rest.substring(slash + 1) else null
        } else {
            protocol = ""
            port = null
            val colon = url.indexOf(':')
            val slash = url.indexOf('/')
            // A colon before the first slash, after more than a drive letter, separates the host from the path
            if (colon > 1 && (slash < 0 || colon < slash)) {
                host = url.substring(0, colon).substringAfterLast('@').lowercase()
                path = url.substring(colon + 1).removePrefix("/")
            } else {
                host = null
                path = url
            }
        }
    }

    fun protocol(): String = protocol

    fun host(): String? = host

    fun port(): Int? = port

    fun path(): String? = path
}
