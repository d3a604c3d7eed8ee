// Stand-in for the obfuscated pecoff4j name in `org.a.a.b` (pecoff4j's resources package): Og = GroupIconDirectory,
// here its static `read`. pecoff4j 0.4.1 (com.kichik.pecoff4j) does the work; the instance members are in
// com/jetbrains/toolbox/Pecoff4jMembers.kt.
package org.a.a.b

import com.kichik.pecoff4j.resources.GroupIconDirectory

object Og {
    /** `read`: parses an RT_GROUP_ICON resource. */
    fun a(data: ByteArray): GroupIconDirectory = GroupIconDirectory.read(data)
}
