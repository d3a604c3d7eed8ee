// Stand-in for the obfuscated tinylog name `org.tinylog.configuration.WZ` (static configuration setter).
// tinylog-api's Configuration does the work.
package org.tinylog.configuration

object WZ {
    fun a(key: String, value: String) = Configuration.set(key, value)
}
