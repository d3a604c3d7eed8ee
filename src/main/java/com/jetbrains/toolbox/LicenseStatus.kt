package com.jetbrains.toolbox

/**
 * The licence state of a tool, as [LicenseXmlParser.statusMessage] names it.
 */
enum class LicenseStatus {
    NOT_REQUIRED,
    IS_FALLBACK,
    NO_LICENSE,
    EXPIRED,
    SUBSCRIBED,
    UNKNOWN,
}
