// Stand-in for the obfuscated pecoff4j name in `org.a.a.a` (pecoff4j's io package): Oe = PEParser.
// pecoff4j 0.4.1 (com.kichik.pecoff4j) does the work; the obfuscated members of the PE model are in
// com/jetbrains/toolbox/Pecoff4jMembers.kt.
package org.a.a.a

import com.kichik.pecoff4j.PE
import com.kichik.pecoff4j.io.PEParser
import java.io.File

object Oe {
    /** `parse`: reads the portable executable [file]. */
    fun a(file: File): PE = PEParser.parse(file)
}
