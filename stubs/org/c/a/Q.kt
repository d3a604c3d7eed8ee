// Stand-in for the obfuscated XZ name in `org.c.a` (org.tukaani.xz): Q = XZInputStream. XZ for Java 1.12 does the work.
package org.c.a

typealias Q = org.tukaani.xz.XZInputStream
