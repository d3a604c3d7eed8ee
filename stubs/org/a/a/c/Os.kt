// Stand-in for the obfuscated pecoff4j name in `org.a.a.c` (pecoff4j's util package): Os = ResourceHelper.
// pecoff4j 0.4.1 (com.kichik.pecoff4j) does the work.
package org.a.a.c

import com.kichik.pecoff4j.ResourceDirectory
import com.kichik.pecoff4j.util.ResourceHelper

object Os {
    /** `findResources`: the resources of [type] under [directory]. */
    fun a(directory: ResourceDirectory, type: Int) = ResourceHelper.findResources(directory, type)

    /** `findResources`: the resources of [type] named [name] under [directory]. */
    fun a(directory: ResourceDirectory, type: Int, name: Int) = ResourceHelper.findResources(directory, type, name)
}
