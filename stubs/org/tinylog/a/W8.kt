// Stand-in for the obfuscated tinylog name `org.tinylog.a.W8` (the Kotlin logger object).
// tinylog-api-kotlin does the work; the obfuscated level members are in com/jetbrains/toolbox/TinylogMembers.kt.
package org.tinylog.a

typealias W8 = org.tinylog.kotlin.Logger
